/*
 * Initialises, once per process and in a fixed order, the shared services the rest of the app
 * reaches through their singletons, and keeps the ffmpeg and analytics instances in fields. It
 * then schedules the background push-token task. sendEvent turns a category, action and label into
 * one analytics event.
 */
package com.norleria.android;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.galnevik.internal.common.BuffersPool;
import com.galnevik.internal.common.bitmaps.BitmapDecoder;
import com.galnevik.internal.common.bitmaps.BitmapLoader;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norleria.android.services.GcmTaskService;
import com.norleria.android.services.IApp;
import com.norleria.android.services.NetworkUtils;

/**
 * Sets up the network client, image loading, buffers, the Facebook SDK and ffmpeg, asks for the
 * push token to be registered, and sends the app's analytics events.
 */
public class MyApplication extends Application implements IApp {
    private static final int BUFFERS_HEAP_PERCENT = 1;

    /**
     * Set in onCreate, so null until the application has been created; it is public, so any code
     * holding the application can read it.
     */
    public FFmpeg mFfmpeg;

    /**
     * Also set in onCreate; sendEvent dereferences it, so events can only be sent after the
     * application is created.
     */
    private FirebaseAnalytics mAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setupHttpClient(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        BuffersPool.init(this, BUFFERS_HEAP_PERCENT);
        BitmapDecoder.getInstance().withLoader(new BitmapLoader(this));
        FacebookSdk.sdkInitialize(this);
        mFfmpeg = FFmpeg.getInstance(this);
        mAnalytics = FirebaseAnalytics.getInstance(this);
        GcmTaskService.schedule(this, false);
    }

    @Override
    public void sendEvent(@Nullable String category, @Nullable String action, @Nullable String label) {
        final Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // String.valueOf turns a null category into the event name "null" instead of throwing; a
        // null action or label is stored as a null entry in the bundle.
        mAnalytics.logEvent(String.valueOf(category), params);
    }
}
