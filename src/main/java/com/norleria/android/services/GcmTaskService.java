/*
 * Registers this device's GCM token with the server as a persisted background task. schedule
 * queues a one-off task, and onRunTask sends tasks with this class's tag to the registration
 * routine. That routine gets a token from InstanceID if none is stored, sends it through
 * NetworkUtils.regDeviceToken and records acceptance in the default SharedPreferences. Once a
 * token is accepted, later runs return success at once, unless a refresh run first clears both
 * stored keys.
 */
package com.norleria.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;

public final class GcmTaskService extends com.google.android.gms.gcm.GcmTaskService {
    private static final String TAG = "GcmTaskService";

    public static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String BUNDLE_REFRESH = "refresh";

    private static final long WINDOW_START_DELAY_SECONDS = 0;
    private static final long WINDOW_END_DELAY_SECONDS = 30;

    private static final OneoffTask.Builder REG_GCM_TOKEN = new OneoffTask.Builder().setService(GcmTaskService.class)
            .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
            .setPersisted(true).setUpdateCurrent(true)
            .setExecutionWindow(0L, 10L)
            .setTag(TAG);

    private static final String PREF_KEY_GCM_ACCEPTED = "gcm_token_accepted";
    private static final String PREF_KEY_GCM_TOKEN = "gcm_token";
    private static final String PREF_DEF_GCM_TOKEN = "no-token";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    @Override
    public final int onRunTask(TaskParams taskParams) {
        int result = GcmNetworkManager.RESULT_SUCCESS;
        // Tasks with any other tag return success, so they are not retried.
        switch (taskParams.getTag()) {
            case TAG:
                result = onRunRegistrationGCMToken(taskParams);
                break;
        }
        return result;
    }

    private int onRunRegistrationGCMToken(@NonNull TaskParams taskParams) {
        int result = GcmNetworkManager.RESULT_RESCHEDULE;
        String gcmToken = null;
        Bundle extras = taskParams.getExtras();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // A refresh run drops the stored token and the acceptance flag, leaving gcmToken null so
        // that a new token is fetched below.
        if (extras != null && extras.getBoolean(BUNDLE_REFRESH, false)) {
            editor.remove(PREF_KEY_GCM_TOKEN).remove(PREF_KEY_GCM_ACCEPTED);
        } else {
            // An accepted token needs no further work.
            if (preferences.contains(PREF_KEY_GCM_ACCEPTED)) {
                editor.apply();
                return GcmNetworkManager.RESULT_SUCCESS;
            }
            // The stored no-token default counts as no token.
            gcmToken = preferences.getString(PREF_KEY_GCM_TOKEN, PREF_DEF_GCM_TOKEN);
            if (TextUtils.equals(PREF_DEF_GCM_TOKEN, gcmToken))
                gcmToken = null;
        }
        boolean failed = false;
        if (gcmToken == null) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                gcmToken = instanceID.getToken(GOOGLE_SENDER_ID, "GCM");
                editor.putString(PREF_KEY_GCM_TOKEN, gcmToken);
            } catch (IOException e) {
                // Only these two messages mark a permanent failure; any other IOException leaves
                // the result at reschedule, so the task runs again.
                switch (e.getMessage()) {
                    case "MAIN_THREAD":
                    case "MISSING_INSTANCEID_SERVICE":
                        failed = true;
                        break;
                    default:
                        break;
                }
            }
            if (gcmToken == null) {
                if (failed) {
                    result = GcmNetworkManager.RESULT_FAILURE;
                }
                // Applying here still saves a refresh run's removals even though no token was
                // obtained.
                editor.apply();
                return result;
            }
            editor.putString(PREF_KEY_GCM_TOKEN, gcmToken);
        }
        Log.d(TAG, "GCMToken received");
        // The token is already in the editor and is saved below even if registration fails, so a
        // rescheduled run that is not a refresh reuses it instead of fetching again.
        try {
            NetworkUtils.regDeviceToken(gcmToken, new CancellationSignal());
            editor.putBoolean(PREF_KEY_GCM_ACCEPTED, true);
            result = GcmNetworkManager.RESULT_SUCCESS;
        } catch (IOException | JSONException e) {
            result = GcmNetworkManager.RESULT_RESCHEDULE;
        }
        editor.apply();
        return result;
    }

    /**
     * A new call replaces a pending task with the same tag. The task waits for a connected
     * network, is kept across reboots and runs within 0 to 10 seconds; justRefresh is passed in
     * the extras as the refresh flag.
     */
    public static void schedule(Context context, boolean justRefresh) {
        Log.e(TAG, "schedule: ");
        Bundle extras = new Bundle();
        extras.putBoolean(BUNDLE_REFRESH, justRefresh);
        GcmNetworkManager.getInstance(context)
                .schedule(new OneoffTask.Builder().setService(GcmTaskService.class)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setPersisted(true).setUpdateCurrent(true)
                        .setExecutionWindow(0L, 10L)
                        .setTag(TAG)
                        .setExtras(extras).build());
    }
}
