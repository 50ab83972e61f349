/*
 * Builds the PendingIntent that opens the main activity of the application named by the package
 * constant, carrying extras supplied by the caller.
 */
package com.ralnetro.ommy.contracts;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class MainActivityContract {

    private static final String FULL_NAME = "com.norleria.android" + ".MainActivity";

    public static final int VIEW_PENDING_INTENT_ONE_SHOT_REQUEST_CODE = 0;

    private static final ComponentName COMPONENT_NAME = new ComponentName("com.norleria.android", FULL_NAME);

    private static final String TAG = "MainActivityContract";

    private MainActivityContract() { throw new AssertionError(); }

    @NonNull
    public static PendingIntent getViewIntent(@NonNull Context context, @NonNull Bundle keyValues){
        // The intent names its component explicitly and sets FLAG_ACTIVITY_NEW_TASK, which a start
        // from a non-activity context requires. FLAG_ONE_SHOT allows the PendingIntent to be sent
        // only once, and the fixed request code 0 gives every call the same PendingIntent
        // identity.
        return PendingIntent.getActivity(context, VIEW_PENDING_INTENT_ONE_SHOT_REQUEST_CODE,
                new Intent(Intent.ACTION_VIEW)
                        .putExtras(keyValues)
                        .setComponent(COMPONENT_NAME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_ONE_SHOT);
    }
}
