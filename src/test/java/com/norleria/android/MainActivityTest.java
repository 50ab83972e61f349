/*
 * Checks MainActivity's first-launch permission handling under Robolectric. It covers the camera
 * and storage request, the screens that open once it is granted, and what happens when the process
 * ends while the system request or the app's settings dialog is showing. Process death is replayed
 * by building a new activity from the state Flows.afterTheProcessEnds takes from the first one,
 * then answering the old request on the new instance. Permission groups are registered with the
 * shadow package manager so that the refusal dialog can name them.
 */
package com.norleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.galnevik.internal.baseui.widgets.CameraHolder;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchOpensTheCameraOnceTheUserAllowsIt() {
        MainActivity activity = Flows.launch();
        // Polls until the shadow has recorded a permission request.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        Flows.allowPermissions(activity);
        // Granting leads to HowToMakeFragment. By then the gallery and preview fragments exist,
        // the camera fragment is resumed, and the camera view is a CameraHolder.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HowToMakeFragment") != null);

        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("fragment_collectionsgallary"));
        assertNotNull(fm.findFragmentByTag("fragment_preview"));
        assertTrue(fm.findFragmentByTag("fragment_camera").isResumed());
        assertTrue(activity.findViewById(R.id.preview_container) instanceof CameraHolder);
    }

    @Test
    public void theCameraOpensWhenTheUserAllowsAfterTheProcessEndedWithTheRequestOpen() {
        // Kept as a controller so that its state can feed the second activity.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup();
        waitFor(() -> shadowOf(first.get()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();

        // the user leaves with the system's request showing; the system ends the process, then
        // restores the app under the request, which is still open
        MainActivity again = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup(Flows.afterTheProcessEnds(first.get())).get();
        // the user allows there, and the request answers the restored app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Every requested permission is reported granted, in the order requested, under the
        // original request code, which the restored activity must still accept.
        int[] allowed = new int[request.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);

        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("HowToMakeFragment") != null);
        // the restored screens come back once each, and the camera on top is the one that opened
        for (String tag : new String[]{"fragment_collectionsgallary", "fragment_preview", "fragment_camera"}) {
            // Restoring must not add a second copy of any of these fragments.
            assertEquals(tag, 1, again.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count());
        }
        Fragment camera = again.getSupportFragmentManager().findFragmentByTag("fragment_camera");
        assertTrue(camera.isResumed());
        // The CameraHolder is looked up inside the camera fragment's own view, so the resumed
        // instance is the one holding the preview.
        assertTrue(camera.getView().findViewById(R.id.preview_container) instanceof CameraHolder);
    }

    @Test
    public void theSettingsDialogOfARefusedCameraComesBackAfterTheProcessEndsAndOpensTheAppSettings() {
        // The group labels come from the platform's own strings, looked up by name, and they are
        // what the refusal message shows.
        permissionGroup(Manifest.permission.CAMERA, "android.permission-group.CAMERA", "permgrouplab_camera");
        permissionGroup(Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission-group.STORAGE", "permgrouplab_storage");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup();
        // the user refuses, and the system won't ask again
        waitFor(() -> shadowOf(first.get()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();
        // Every permission is reported denied, which leads the activity to show the rationale
        // dialog polled for next.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        first.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        waitFor(() -> settingsDialog(first.get()) != null);

        // the user leaves with the dialog showing; the system ends the process, then restores it
        MainActivity again = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup(Flows.afterTheProcessEnds(first.get())).get();

        // After setup the restored activity shows the dialog again without any new permission
        // result.
        AlertDialog dialog = settingsDialog(again);
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message names the refused group through the Camera label registered above.
        assertTrue(message, message.contains("Camera"));
        // The neutral button opens the app's details settings, and the intent started for a result
        // must carry package:<package name> as its data.
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowActivity.IntentForResult settings = Flows.nextStartedForResult(again,
                i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()));
        assertEquals("package:" + again.getPackageName(), settings.intent.getDataString());
    }

    /** The device's group of a platform permission, with the group's label. */
    private static void permissionGroup(String permission, String group, String label) {
        // Builds a group with the given name, labelled by the platform string of that name, and a
        // permission entry that points at the group; both go into the shadow package manager.
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        groupInfo.name = group;
        groupInfo.labelRes = Resources.getSystem().getIdentifier(label, "string", "android");
        PermissionInfo info = new PermissionInfo();
        info.name = permission;
        info.group = group;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(groupInfo);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
    }

    /** The first dialog that sends the user to the settings for refused permissions, once shown. */
    private static AlertDialog settingsDialog(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A rationale fragment whose dialog has not been created yet is skipped, so a caller's
            // wait keeps polling until the dialog exists.
            if ("rationale".equals(fragment.getTag()) && ((DialogFragment) fragment).getDialog() != null) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }
}
