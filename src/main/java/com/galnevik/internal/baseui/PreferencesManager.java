/*
 * Opens SharedPreferences files and copies chosen keys into a Bundle. getDefaultSharedPreferences
 * resolves a file name, falling back to the default file, and PreferencesLoader reads the file
 * named in its arguments and copies each requested key by the runtime type of its value. load
 * starts that loader through DisposableLoaders, with the same bundle keys the loader reads.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep @KeepPublicProtectedClassMembers
public class PreferencesManager {
    private static final String TAG = PreferencesManager.class.getSimpleName();
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean LOG_DEBUG = false;
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Simple class names of the values that getAll may return; loadInBackground chooses a Bundle
     * setter by matching them.
     */
    private static final String HASHSET     = "HashSet";
    private static final String STRING      = "String";
    private static final String BOOLEAN     = "Boolean";
    private static final String LONG        = "Long";
    private static final String FLOAT       = "Float";
    private static final String INTEGER     = "Integer";

    PreferencesManager(){}

    /**
     * Options use "name" and "keys", the same strings as BUNDLE_PREFS and BUNDLE_KEYS; with a null
     * disposableLoaders nothing is started.
     */
    static void load(DisposableLoaders disposableLoaders, int id, String name, String [] keys){
        Bundle options = new Bundle();
        options.putString("name", name);
        options.putStringArray("keys", keys);
        if (disposableLoaders != null)
            disposableLoaders.load(id, PreferencesLoader.class, options);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context){
        return getDefaultSharedPreferences(context, null);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context, String sharedPreferencesName){
        // A null or empty name falls back to the package name plus "_preferences", which is
        // Android's default preferences file; the mode is private.
        return context.getSharedPreferences(TextUtils.isEmpty(sharedPreferencesName) ? context.getPackageName()+"_preferences" : sharedPreferencesName, Context.MODE_PRIVATE);
    }

    @Keep @KeepPublicProtectedClassMembers
    public static class PreferencesLoader extends DisposableLoaders.BundleLoader {
        public static final String BUNDLE_PREFS = "name";
        public static final String BUNDLE_KEYS = "keys";

        public PreferencesLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected Bundle loadInBackground(Bundle args) {
            String[] keys = args.getStringArray(PreferencesLoader.BUNDLE_KEYS);
            Bundle result = new Bundle();

            Map<String, ?> preferenceMap = PreferencesManager.getDefaultSharedPreferences(getContext(), args.getString(BUNDLE_PREFS)).getAll();

            // With null or empty keys the result is an empty bundle; absent keys are left out of
            // it.
            if (keys != null && keys.length != 0) {
                for (String iKey : keys) {
                    Object iObject = preferenceMap.get(iKey);
                    if (iObject != null){
                        // Dispatch goes by the value's simple class name, so a value whose class
                        // matches none of the six names is left out of the result.
                        String type = iObject.getClass().getSimpleName();
                        switch (type) {
                            case INTEGER:
                                result.putInt(iKey, (Integer) iObject);
                                break;
                            case HASHSET:
                                HashSet<String> set = ((HashSet<String>) iObject);
                                // A string set becomes a String array in the set's own iteration
                                // order, which PermissionsLoader then reads with getStringArray.
                                result.putStringArray(iKey, set.toArray(new String[set.size()]));
                                break;
                            case STRING:
                                result.putString(iKey, (String) iObject);
                                break;
                            case BOOLEAN:
                                result.putBoolean(iKey, (Boolean) iObject);
                                break;
                            case LONG:
                                result.putLong(iKey, (Long) iObject);
                                break;
                            case FLOAT:
                                result.putFloat(iKey, (Float) iObject);
                                break;
                        }
                    }
                }
            }
            return result;
        }
    }
}
