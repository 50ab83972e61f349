package com.norleria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import java.io.ByteArrayInputStream;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** What a user and the system do to drive the app. */
final class Flows {
    private Flows() {}

    /** The launcher's intent for the app, on a device with a front camera. */
    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The launcher starts the app. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    /** The user taps Allow on the permission request that is showing. */
    static void allowPermissions(MainActivity activity) {
        AppTestBase.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] allowed = new int[request.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
    }

    /** First launch up to a running camera preview, the selfie tutorial closed. */
    static MainActivity openCamera() {
        MainActivity activity = launch();
        allowPermissions(activity);
        AppTestBase.waitFor(() -> fragment(activity, "HowToMakeFragment") != null);
        // a tap ends the tutorial's fades (if they still run), the next closes it
        View skip = activity.findViewById(R.id.button_howToMake);
        skip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (fragment(activity, "HowToMakeFragment") != null) skip.performClick();
        AppTestBase.waitFor(() -> fragment(activity, "HowToMakeFragment") == null);
        // the window system creates the preview's surface
        SurfaceView preview = activity.findViewById(R.id.preview_container);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
        }
        return activity;
    }

    /** The camera's Gallery button, then the picker app returns the picture. */
    static void pickFromGallery(MainActivity activity, byte[] picture) {
        fragment(activity, "fragment_camera").getView().findViewById(R.id.openGalleryBtn).performClick();
        ShadowActivity.IntentForResult pick = nextStartedForResult(activity, Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The next activity the app starts for a result with the action (earlier ones are passed over). */
    static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppTestBase.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && action.equals(next.intent.getAction())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** The preview's icon rows once the feature lists have loaded. */
    static RecyclerView featureRow(MainActivity activity, int id) {
        RecyclerView row = activity.findViewById(id);
        AppTestBase.waitFor(() -> row.getAdapter() != null && row.getChildCount() > 0);
        return row;
    }

    /** A new avatar from a gallery photo, saved; returns once the gallery shows its stickers. */
    static MainActivity makeAvatar(byte[] photo) {
        MainActivity activity = openCamera();
        pickFromGallery(activity, photo);
        featureRow(activity, R.id.haircut);
        View preview = fragment(activity, "fragment_preview").getView();
        AppTestBase.waitFor(() -> preview.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        preview.findViewById(R.id.openGalleryBtn).performClick();
        AppTestBase.waitFor(() -> fragment(activity, "fragment_preview") == null
                && activity.findViewById(R.id.imageView00).getVisibility() == View.VISIBLE);
        return activity;
    }

    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
