/*
 * Schedules a refresh run on each token change, discarding the stored token and its acceptance
 * flag.
 */
package com.norleria.android.services;

public final class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        GcmTaskService.schedule(getApplicationContext(), true);
    }
}
