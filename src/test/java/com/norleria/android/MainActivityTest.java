package com.norleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.FragmentManager;
import com.galnevik.internal.baseui.widgets.CameraHolder;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchOpensTheCameraOnceTheUserAllowsIt() {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] allowed = new int[request.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HowToMakeFragment") != null);

        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("fragment_collectionsgallary"));
        assertNotNull(fm.findFragmentByTag("fragment_preview"));
        assertTrue(fm.findFragmentByTag("fragment_camera").isResumed());
        assertTrue(activity.findViewById(R.id.preview_container) instanceof CameraHolder);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
