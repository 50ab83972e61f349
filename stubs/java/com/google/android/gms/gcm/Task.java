// Stand-in for com.google.android.gms.gcm.Task (Play services gcm), written for this project's
// callers: a unit of work for a GcmTaskService, named by its service class and tag.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String mServiceName;
    private final String mTag;
    private final Bundle mExtras;

    Task(String serviceName, String tag, Bundle extras) {
        mServiceName = serviceName;
        mTag = tag;
        mExtras = extras;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
