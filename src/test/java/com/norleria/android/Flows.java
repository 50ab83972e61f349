package com.norleria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Parcel;
import androidx.test.platform.app.InstrumentationRegistry;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.norleria.android.fragments.SharingDialogFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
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
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
        }
        return activity;
    }

    /** The camera's Gallery button, then the picker app returns the picture. */
    static void pickFromGallery(MainActivity activity, byte[] picture) {
        fragment(activity, "fragment_camera").getView().findViewById(R.id.openGalleryBtn).performClick();
        ShadowActivity.IntentForResult pick = nextStartedForResult(activity, i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()));
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The next activity the app starts for a result that matches (earlier ones are passed over). */
    static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, Predicate<Intent> match) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppTestBase.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && match.test(next.intent)) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** The next activity the app starts that matches (earlier ones are passed over). */
    static Intent nextStarted(Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        AppTestBase.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && match.test(next)) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** An app that takes ACTION_SEND of a GIF, installed on the device. */
    static void installShareApp(String pkg, String cls, CharSequence label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/gif");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** A tap on a sticker; returns the sharing sheet's app list once it is filled. */
    static RecyclerView openSharingSheet(MainActivity activity, int tile) {
        // what the app started on the way here is not what it shares
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.findViewById(tile).performClick();
        AppTestBase.waitFor(() -> sheet(activity) != null && sheet(activity).getDialog() != null);
        RecyclerView apps = sheet(activity).getDialog().findViewById(R.id.recyclerView_sharingDialog_content);
        AppTestBase.waitFor(() -> apps.getAdapter().getItemCount() > 0 && apps.getChildCount() == apps.getAdapter().getItemCount());
        return apps;
    }

    static SharingDialogFragment sheet(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SharingDialogFragment && fragment.isAdded()) return (SharingDialogFragment) fragment;
        }
        return null;
    }

    /** The showcase tours over the activity's content, shown or hidden. */
    static List<ShowcaseView> tours(Activity activity) {
        List<ShowcaseView> tours = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) tours.add((ShowcaseView) content.getChildAt(i));
        }
        return tours;
    }

    /** The preview's icon rows once the feature lists have loaded. */
    static RecyclerView featureRow(MainActivity activity, int id) {
        RecyclerView row = activity.findViewById(id);
        AppTestBase.waitFor(() -> row.getAdapter() != null && row.getChildCount() > 0);
        return row;
    }

    /** A new avatar from a gallery photo, saved; returns once the gallery shows its stickers. */
    static MainActivity makeAvatar(byte[] photo) {
        return makeAvatar(photo, -1);
    }

    /** The same, with hair colour hairColor (when not negative) chosen on the preview first. */
    static MainActivity makeAvatar(byte[] photo, int hairColor) {
        MainActivity activity = openCamera();
        View preview = preview(activity, photo);
        if (hairColor >= 0) {
            ImageView smile = preview.findViewById(R.id.processedSmile);
            Object before = smile.getDrawable();
            featureRow(activity, R.id.haircolor).getChildAt(hairColor).performClick();
            AppTestBase.waitFor(() -> smile.getDrawable() != before
                    && preview.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        }
        preview.findViewById(R.id.openGalleryBtn).performClick();
        AppTestBase.waitFor(() -> fragment(activity, "fragment_preview") == null
                && activity.findViewById(R.id.imageView00).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The preview of a photo picked from the gallery, once its features and first render show. */
    static View preview(MainActivity activity, byte[] photo) {
        pickFromGallery(activity, photo);
        featureRow(activity, R.id.haircut);
        View preview = fragment(activity, "fragment_preview").getView();
        AppTestBase.waitFor(() -> preview.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        return preview;
    }

    /** The activity's saved state, as the system keeps it when it ends the process in the background. */
    static Bundle afterTheProcessEnds(Activity activity) {
        Bundle saved = new Bundle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnSaveInstanceState(activity, saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(Flows.class.getClassLoader());
        parcel.recycle();
        return restored;
    }

    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
