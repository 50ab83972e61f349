// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Play services iid), written
// for this project's callers. Tokens never change here, so nothing on this machine starts it;
// when it is started (e.g. by a test standing for the system), it calls onTokenRefresh once and
// stops itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    /**
     * The tokens of this app should be fetched again.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
