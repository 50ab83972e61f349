/*
 * Drives the avatar flow end to end against the test backend: camera preview and face framing,
 * taking or picking a photo, the animated preview, and rerendering for chosen features. It also
 * covers saving an avatar with its sticker files, and how network or server failures are reported.
 * Each test starts from the opened camera and waits on the main looper for the asynchronous result
 * it checks. The backend's request log shows what the app asked for.
 */
package com.norleria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.graphics.drawable.Drawable;
import backend.Backend;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * ShadowPictureCamera replaces the camera for every test here; the tests feed it faces and
 * captured bytes through its static sPreviewing and sPicture.
 */
@Config(shadows = ShadowPictureCamera.class)
public class AvatarJobsTest extends BackendTestBase {


    @Test
    public void faceFrameTurnsGreenOnlyForAFaceInTheMiddle() {
        MainActivity activity = Flows.openCamera();
        // sPreviewing is null until a preview runs, and showFace needs it.
        waitFor(() -> ShadowPictureCamera.sPreviewing != null);
        ImageView frame = activity.findViewById(R.id.face_t);

        ShadowPictureCamera.sPreviewing.showFace(0.5f);
        // The filter may not be set before the first face is judged, so the test waits for it
        // before reading its colour.
        waitFor(() -> frame.getColorFilter() != null);
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) frame.getColorFilter()).getColor());

        ShadowPictureCamera.sPreviewing.showFace(0.15f);
        // The change from green to red is also asynchronous, so the test waits on the colour
        // instead of asserting it at once.
        waitFor(() -> ((PorterDuffColorFilter) frame.getColorFilter()).getColor() == Color.RED);
    }

    @Test
    public void cameraPreviewFillsTheScreenTopToBottom() {
        MainActivity activity = Flows.openCamera();
        waitFor(() -> ShadowPictureCamera.sPreviewing != null);
        View preview = activity.findViewById(R.id.preview_container);
        View screen = (View) preview.getParent();
        // When the check fails, the message gives the preview's top and bottom, such as
        // "-120..2040".
        assertTrue(preview.getTop() + ".." + preview.getBottom(), preview.getTop() <= 0 && preview.getBottom() >= screen.getHeight());
    }

    @Test
    public void selfieFromTheCameraBecomesAnAnimatedPreview() throws Exception {
        MainActivity activity = Flows.openCamera();
        byte[] selfie = Photos.selfie(640, 480);
        ShadowPictureCamera.sPicture = selfie;
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpeg");

        activity.findViewById(R.id.take_picture).performClick();
        waitFor(() -> Flows.fragment(activity, "fragment_camera") == null);
        // The captured bytes are saved unchanged to photo.jpeg in the app's files directory.
        assertArrayEquals(selfie, Files.readAllBytes(photo.toPath()));
        GifImageView preview = activity.findViewById(R.id.processedSmile);
        waitFor(() -> preview.getDrawable() instanceof GifDrawable);
        // Two or more frames is what makes the GIF animated.
        assertTrue(((GifDrawable) preview.getDrawable()).getNumberOfFrames() >= 2);
    }

    @Test
    public void photoFromTheGalleryBecomesAPreviewJudgedByItsFaceAndOneWithoutAFaceIsRefused() throws Exception {
        MainActivity activity = Flows.openCamera();
        Flows.pickFromGallery(activity, Photos.blank(400, 300));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.face_not_found)));
        // A picture without a face keeps the camera screen up, so the user can pick again.
        assertNotNull(Flows.fragment(activity, "fragment_camera"));

        // a head leaning sideways is a bad photo, whatever the camera showed before
        Flows.pickFromGallery(activity, Photos.tilted(300, 400, 30));
        GifImageView preview = activity.findViewById(R.id.processedSmile);
        waitFor(() -> preview.getDrawable() instanceof GifDrawable);
        assertNull(Flows.fragment(activity, "fragment_camera"));
        // Requests are matched by their ending, so the query must be exactly op=preview.
        assertTrue(mBackend.requests().stream().anyMatch(r -> r.endsWith("/process?op=preview")));
        // Reaching the preview sets is_helper_showed in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_helper_showed", false));
    }

    @Test
    public void choosingAFeatureRerendersTheAvatarWithIt() throws Exception {
        MainActivity activity = Flows.openCamera();
        Flows.pickFromGallery(activity, Photos.selfie(400, 300));
        GifImageView preview = activity.findViewById(R.id.processedSmile);
        RecyclerView glasses = Flows.featureRow(activity, R.id.glasses);
        // The icon request shows that the glasses row reaches index 3. The request with &id= and
        // the hidden progress mark the end of the first render, so before holds its result.
        waitFor(() -> mBackend.requests().stream().anyMatch(r -> r.endsWith("/icons/glasses_3.png")));
        waitFor(() -> preview.getDrawable() instanceof GifDrawable && mBackend.requests().stream().anyMatch(r -> r.contains("&id=")));
        waitFor(() -> activity.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        Drawable before = preview.getDrawable();

        glasses.getChildAt(3).performClick();
        waitFor(() -> preview.getDrawable() != before && activity.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        String last = lastPreviewRequest();
        // The trailing & keeps glasses_type=3 from also matching a longer number such as 30.
        assertTrue(last, last.contains("glasses_type=3&"));
        RecyclerView genders = Flows.featureRow(activity, R.id.gender);
        Drawable male = preview.getDrawable();
        genders.getChildAt(1).performClick();
        // Choosing gender 1 loads a female feature list as well as rerendering the avatar.
        waitFor(() -> mBackend.requests().stream().anyMatch(r -> r.contains("_type_0_female.json")) && preview.getDrawable() != male);
        assertTrue(lastPreviewRequest().contains("gender_type=1"));
    }

    private String lastPreviewRequest() {
        java.util.List<String> requests = mBackend.requests();
        // Scans from the end so the newest preview request wins; an empty string makes the
        // callers' contains checks fail with it as their message.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains("op=preview")) return requests.get(i);
        }
        return "";
    }

    @Test
    public void savedAvatarGetsItsFilesAndFirstCollectionAndTheGalleryShowsIt() throws Exception {
        // a man's selfie, with hair colour 4 chosen: the request for his stickers names no hair colour
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300), 4);
        Context context = RuntimeEnvironment.getApplication();
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("current_profile", null);
        // The profile id is two runs of digits joined by an underscore, such as 1712_3.
        assertTrue(String.valueOf(id), id.matches("\\d+_\\d+"));
        java.util.List<String> media = mBackend.requests().stream().filter(r -> r.contains("/media/" + id + "/3-")).collect(java.util.stream.Collectors.toList());
        assertTrue(media.toString(), media.size() >= Backend.STICKERS);
        // In each media URL, the fifth slash-separated piece, split on dashes, must have 4 as its
        // fifth field.
        for (String url : media) assertEquals(url, "4", url.split("/")[4].split("-")[4]);
        File files = context.getFilesDir();
        assertTrue(new File(files, id + ".ser").exists());
        assertTrue(new File(files, id + ".jpg").exists());
        for (int n = 0; n < Backend.STICKERS; n++) {
            // Sticker files are named id_3_NN.gif with a two-digit index, so sticker 0 of profile
            // 1712_3 is 1712_3_3_00.gif; Locale.US keeps the digits ASCII.
            File sticker = new File(files, String.format(java.util.Locale.US, "%s_3_%02d.gif", id, n));
            assertTrue(sticker.getName(), new GifDrawable(sticker).getNumberOfFrames() >= 2);
        }
        GifImageView first = activity.findViewById(R.id.imageView00);
        waitFor(() -> first.getDrawable() instanceof GifDrawable);
        // The gallery tags the first tile with the file name of the sticker it shows.
        assertEquals(id + "_3_00.gif", first.getTag());
    }

    @Test
    public void pictureTheServerCannotProcessIsReported() throws Exception {
        MainActivity activity = Flows.openCamera();
        // Bytes that are not an image go to the server and produce the cant-process toast.
        ShadowPictureCamera.sPicture = "not a picture".getBytes();
        // volume-down is the shutter too
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_cant_process_photo)));
    }

    @Test
    public void withoutNetworkTheUserIsToldSo() throws Exception {
        MainActivity activity = Flows.openCamera();
        // The backend is stopped before the shot, so every later request fails.
        Backend.stop();
        ShadowPictureCamera.sPicture = Photos.selfie(640, 480);
        activity.findViewById(R.id.take_picture).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.styleedit_nointernet)));
        // with no avatar rendered, save has nothing to save: its progress goes and the preview stays
        Flows.fragment(activity, "fragment_preview").getView().findViewById(R.id.openGalleryBtn).performClick();
        // The save's progress dialog closing shows that the save gave up.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Flows.fragment(activity, "fragment_preview"));
    }

    @Test
    public void aSaveWhoseStyleListCantBeHadKeepsThePreview() throws Exception {
        MainActivity activity = Flows.openCamera();
        View preview = Flows.preview(activity, Photos.selfie(400, 300));
        // From here on, the backend answers style list requests with a 500.
        mBackend.answer("/style_type_", 500, "busy");
        preview.findViewById(R.id.openGalleryBtn).performClick();
        waitFor(() -> mBackend.requests().stream().anyMatch(r -> r.contains("/style_type_")) && !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Flows.fragment(activity, "fragment_preview"));
        // No current profile means nothing was saved.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("current_profile", null));
    }

    @Test
    public void aPreviewImageTheServerFailsToSendIsReported() throws Exception {
        MainActivity activity = Flows.openCamera();
        // A 500 for the preview image is reported with the same no-internet toast as a dead
        // network.
        mBackend.answer("/preview.gif", 500, "busy");
        Flows.pickFromGallery(activity, Photos.selfie(400, 300));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.styleedit_nointernet)));
    }
}
