// Stand-in for com.google.android.gms.gcm.OneoffTask (Play services gcm), written for this
// project's callers: a task run once. The stand-in GcmNetworkManager runs it at once, so the
// window, network, persistence and update settings are accepted and unused.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private OneoffTask(String serviceName, String tag, Bundle extras) {
        super(serviceName, tag, extras);
    }

    public static class Builder {
        private String mServiceName;
        private String mTag;
        private Bundle mExtras;

        public Builder() {
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            mServiceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setPersisted(boolean isPersisted) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(mServiceName, mTag, mExtras);
        }
    }
}
