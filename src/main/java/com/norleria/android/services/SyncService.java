/*
 * Declares a BackgroundService subclass whose nested SyncTask passes its context and intent to
 * BackgroundTask. SyncTask.run has an empty body, so running a SyncTask changes no state.
 */
package com.norleria.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.galnevik.internal.common.background.BackgroundService;
import com.galnevik.internal.common.background.BackgroundTask;

@SuppressWarnings("unused")
public final class SyncService extends BackgroundService {

    public static final class SyncTask extends BackgroundTask {

        SyncTask(@NonNull final Context context, @NonNull final Intent intent) {
            super(context, intent);
        }

        @Override
        public final void run() {
        }

    }
}
