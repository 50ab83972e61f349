// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), written for
// this project's callers: each event is written to the log and sent nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Every event is logged as given, including ones the real library would drop, such as names longer
 * than 40 characters or names with reserved prefixes.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + " " + (params == null ? "{}" : params.toString()));
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";

        protected Event() {
        }
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";

        protected Param() {
        }
    }
}
