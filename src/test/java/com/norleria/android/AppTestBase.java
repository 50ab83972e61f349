package com.norleria.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import com.facebook.FacebookSdk;
import com.galnevik.internal.baseui.camera.CameraController;
import com.galnevik.internal.common.BuffersPool;
import com.galnevik.internal.common.netclient.HttpClient;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test in a fresh app: Robolectric keeps one class loader for all tests, so the
 * per-process singletons that MyApplication sets up are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void withoutAdIdService() {
        // As on a device without Play services: the Facebook SDK's bind to the ad id service fails
        // at once, instead of holding one of AsyncTask's shared threads for the rest of the run.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void dropProcessSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{BuffersPool.class, HttpClient.class, FFmpeg.class,
                GcmNetworkManager.class, InstanceID.class, FirebaseAnalytics.class}) {
            setStatic(type, "sInstance", null);
        }
        setStatic(CameraController.class, "sCameraAllowed", false);
        // the Facebook SDK and FileProvider keep the first app's context and directories
        setStatic(FacebookSdk.class, "sdkInitialized", false);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ImageLoader.getInstance().destroy();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
