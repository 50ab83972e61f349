// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (Play services gcm), written for this
// project's callers. schedule() does not wait for a window or a network: it starts the task's
// service at once with the task's tag and extras, and the stand-in GcmTaskService runs onRunTask.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager sInstance;

    private final Context mContext;

    private GcmNetworkManager(Context context) {
        mContext = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void schedule(Task task) {
        final Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(mContext, task.getServiceName()))
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        if (task.getExtras() != null) {
            intent.putExtra(GcmTaskService.EXTRA_EXTRAS, task.getExtras());
        }
        mContext.startService(intent);
    }
}
