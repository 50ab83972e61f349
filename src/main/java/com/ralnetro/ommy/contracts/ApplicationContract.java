/*
 * Constants that describe the companion application: its package id, the package holding its
 * activities and the content URI of its provider.
 */
package com.ralnetro.ommy.contracts;

import android.net.Uri;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class ApplicationContract {

        //application id and full path to activities
        public static final String APP_ID = "com.norleria.android";
        public static final String ACTIVITIES_PATH = "com.norleria.android.activities";

        public static final Uri STYLES_URI = Uri.parse("content://com.norleria.android.provider");

        private static final String TAG = "ApplicationContract";

            /**
             * Throwing here blocks instantiation, even through reflection.
             */
            private ApplicationContract() { throw new AssertionError(); }

}
