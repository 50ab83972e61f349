package com.galnevik.internal.common;

import android.arch.lifecycle.Lifecycle;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Small helper class
 */
@SuppressWarnings({"WeakerAccess", "unused", "TryWithIdenticalCatches"})
@Keep
@KeepPublicProtectedClassMembers
public final class Reflection {

    private static final String TAG = "reflection";
    private static final String LOG_FORMAT_LOAD_NATIVE_LIB_FAILED = "Load native library %s failed.";

    static {
        try {
            System.loadLibrary(TAG);
        } catch (final UnsatisfiedLinkError error) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Can't load native library reflection", error);
            }
        }
    }

    /**
     * Cached reflective handle to the Field.modifiers field.
     */
    private static final Field MODIFIERS = getModifiersField();

    /**
     * disable construct default constructor
     */
    private Reflection() {
        // Throws even when invoked through reflection, so no instance can exist.
        throw new AssertionError();
    }

    /**
     * Looks up a declared method of the named class and makes it accessible.
     *
     * @param class_name fully qualified class name
     * @param method     the simple name of the method
     * @param parameterTypes parameter types
     * @return the method, or null if it could not be retrieved
     */
    @Nullable
    public static Method getMethodForClass(@NonNull final String class_name,
                                           @NonNull final String method,
                                           @NonNull final Class<?>... parameterTypes) {
        // Any failure, including an unknown class name or a missing method, yields null. Only
        // methods declared by that class itself are found, not inherited ones, and parameter types
        // must match exactly.
        Method result = null;
        try {
            final Class<?> klass = Class.forName(class_name);
            result = klass.getDeclaredMethod(method, parameterTypes);
            if (result != null) {
                result.setAccessible(true);
            }
        } catch (final Exception ex) {
            // ignored
        }
        return result;
    }

    /**
     * Looks up a declared method of the given class and makes it accessible.
     *
     * @param klass      the class to look the method up in
     * @param stringName the simple name of the method
     * @param parameterTypes parameter types
     * @return the method, or null if it could not be retrieved
     */
    @Nullable
    public static Method getMethodForClass(@NonNull final Class<?> klass,
                                           @NonNull final String stringName,
                                           @NonNull final Class<?>... parameterTypes) {
        Method method = null;

        try {
            method = klass.getDeclaredMethod(stringName, parameterTypes);
            if (method != null) {
                method.setAccessible(true);
            }
        } catch (final Exception ex) {
            // ignored
        }
        return method;
    }

    /**
     * @param clazz - object of class
     * @param name  - field name string
     * @return value or null if error
     */
    @Nullable
    public static Object getStaticFieldOfClass(@NonNull final Class<?> clazz,
                                               @NonNull final String name) {
        // Null is returned both on failure and when the field holds null, so callers cannot tell
        // the two apart. Primitive values come back boxed.
        Object result = null;
        try {
            final Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            result = field.get(null);
        } catch (final NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            // ignored
        }
        return result;
    }

    /**
     * @param clazz - object of class
     * @param name  - field name string
     * @return field or null if get field by reflection was fail.
     */
    @Nullable
    public static Field getPrivateField(@NonNull final Class<?> clazz, @NonNull final String name) {
        Field result = null;
        try {
            result = clazz.getDeclaredField(name);
            if (result != null) {
                result.setAccessible(true);
            }
        } catch (final NoSuchFieldException | IllegalArgumentException ex) {
            //ignored
        }
        return result;
    }

    /**
     * @param object - instance of class where is need set private field
     * @param name   - field name string
     * @param value  - new value for field
     */
    public static void setPrivateField(@NonNull final Object object,
                                       @NonNull final String name,
                                       @Nullable final Object value) {
        try {
            // The lookup uses the runtime class of object, so a field declared only in a
            // superclass is not found and the call silently does nothing.
            final Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (final NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            //ignored
        }
    }

    /**
     * @param object - class runtime object info
     * @param name   - field name
     * @param value  - new value for final private static field
     */
    public static void setPrivateStaticFinal(@NonNull final Class<?> object,
                                             @NonNull final String name,
                                             @Nullable final Object value) {
        try {
            final Field field = object.getDeclaredField(name);
            field.setAccessible(true);
            // Clears the FINAL bit on this Field object's modifiers so the following set is
            // accepted for a static final field. Where Field has no modifiers field (MODIFIERS is
            // null) the set is tried as is. Failures leave the field unchanged, with no signal to
            // the caller.
            if (MODIFIERS != null) {
                MODIFIERS.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            }
            field.set(null, value);
        } catch (final NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            //ignored. can't set final field (we can't work with that field)
        }
    }

    // Returns null when Field has no declared "modifiers" field. The lookup happens once, when
    // this class initializes.
    private static Field getModifiersField() {
        Field result = null;
        try {
            result = Field.class.getDeclaredField("modifiers");
            result.setAccessible(true);
        } catch (NoSuchFieldException ex) {
            //ignored
        }
        return result;
    }

    // Native method, usable only if the library load above succeeded.
    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native boolean fullyLock(@NonNull LinkedBlockingQueue<?> object);

    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native boolean fullyUnlock(@NonNull LinkedBlockingQueue<?> object);

    @CheckResult
    @Nullable
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native Bundle getCursorExtras(@NonNull Cursor object);

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static native void setCursorExtras(@NonNull Cursor object, @NonNull Bundle extras);

    @NonNull
    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native ContentValues bundleToValues(@NonNull Bundle object);

    @NonNull
    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native ContentValues getContentProviderOperationValues(@NonNull ContentProviderOperation object);

    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static Response.Builder newResponseBuilder(@NonNull final Response object) {
        return object.newBuilder();
    }

    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static boolean isFragmentCreated(@NonNull Fragment object) {
        // Created from the end of onCreate until onDestroy (a retained fragment stays created).
        return object.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED);
    }

    @CheckResult
    @Nullable
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native Cursor getLoaderCursor(@NonNull CursorLoader object);

    @Nullable
    @CheckResult
    @RequiresApi(Build.VERSION_CODES.BASE)
    public static native Loader<Cursor>.ForceLoadContentObserver getLoaderObserver(@NonNull CursorLoader object);

    @CheckResult
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean update(@NonNull ColorMatrixColorFilter object) {
        try {
            // API 26+: the native filter is built from mMatrix when first needed and then cached;
            // dropping the cached one makes the next draw build it from the changed matrix.
            final Field nativeInstance = getPrivateField(ColorFilter.class, "mNativeInstance");
            if (nativeInstance != null) {
                synchronized (object) {
                    nativeInstance.setLong(object, 0L);
                }
                return true;
            }
            // API 21-25: setColorMatrix (hidden) rebuilds the native filter from the matrix given,
            // here the filter's own mMatrix.
            final Field matrix = getPrivateField(ColorMatrixColorFilter.class, "mMatrix");
            final Method setColorMatrix = getMethodForClass(ColorMatrixColorFilter.class, "setColorMatrix", ColorMatrix.class);
            if (matrix != null && setColorMatrix != null) {
                setColorMatrix.invoke(object, matrix.get(object));
                return true;
            }
        } catch (final IllegalAccessException | InvocationTargetException ex) {
            // ignored
        }
        return false;
    }

}
