// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base),
// written for this project's callers. The stand-in Play services (the other stand-ins in
// com.google.android.gms) are always present, so the check always answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
