// Stand-in for com.google.android.gms.iid.InstanceID (Play services iid), written for this
// project's callers. getToken returns one random token per install, made on first use and kept
// in the app's private preferences, whatever the sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "instance_id";
    private static final String PREF_KEY_TOKEN = "token";

    private static InstanceID sInstance;

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        final SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(PREF_KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(PREF_KEY_TOKEN, token).commit();
        }
        return token;
    }
}
