package com.norleria.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.FragmentManager;
import com.galnevik.internal.baseui.widgets.CameraHolder;
import java.util.Arrays;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchOpensTheCameraOnceTheUserAllowsIt() {
        MainActivity activity = Flows.launch();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        Flows.allowPermissions(activity);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HowToMakeFragment") != null);

        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("fragment_collectionsgallary"));
        assertNotNull(fm.findFragmentByTag("fragment_preview"));
        assertTrue(fm.findFragmentByTag("fragment_camera").isResumed());
        assertTrue(activity.findViewById(R.id.preview_container) instanceof CameraHolder);
    }
}
