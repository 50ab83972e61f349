// Stand-in for com.google.android.gms.gcm.GcmTaskService (Play services gcm), written for this
// project's callers. Started by the stand-in GcmNetworkManager, it runs onRunTask on a thread of
// its own, then stops itself. The result is only logged: the stand-in never runs a task again,
// RESULT_RESCHEDULE included. onInitializeTasks is never called here (no app update occurs).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private static final String TAG = "GcmTaskService";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String tag = intent.getStringExtra(EXTRA_TAG);
        final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = onRunTask(new TaskParams(tag, extras));
                Log.d(TAG, "Task " + tag + " finished with result " + result);
                stopSelf(startId);
            }
        }, TAG + "-" + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
