/*
 * Drives MainActivity under Robolectric through the sticker gallery: style buttons and their
 * thumbnails, background style downloads, fetching a style on demand, restarts, switching avatars,
 * the new-style promo and the dialogs tied to the start count. Each test reads the outcome from
 * what the app leaves behind: view tags naming the shown sticker files, files in the app's files
 * directory, the current_profile preference, and the request log of mBackend. The app's delayed
 * main-thread work runs only when the Robolectric main looper is advanced. The tests therefore
 * wait with waitAsTimePasses, which idles the looper for 50 ms on each poll, and with settle,
 * which keeps doing so for about a second. leave and end replay the lifecycle calls of going home
 * and of the system destroying the activity.
 */
package com.norleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import backend.Backend;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Every test of the class runs with ShadowPictureCamera installed, so the camera used while an
 * avatar is made runs under that shadow.
 */
@Config(shadows = ShadowPictureCamera.class)
public class GalleryJobsTest extends BackendTestBase {


    @Test
    public void galleryShowsTheStylesKeepsTheChoiceWhileTheOthersDownloadAndSavesThem() throws Exception {
        // Starts from a freshly saved avatar, after which style 3 is the checked one and fills the
        // grid first.
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        String id = currentProfile();
        RadioGroup styles = activity.findViewById(R.id.collections_styles_group);
        // one button per style that isn't hidden (Sketch is), then "coming soon"
        assertEquals(List.of("Cartoon", "Comic", "Neon", "Coming soon"), texts(styles));
        // Button tags are style ids as strings, and no button carries tag 11 while that style is
        // hidden.
        assertNull(styles.findViewWithTag("11"));
        assertTrue(((RadioButton) styles.findViewWithTag("3")).isChecked());
        // Each grid cell's tag is the file name <profile>_<style>_<two-digit index>.gif, so cell
        // 17 showing _3_17 proves the grid holds style 3.
        assertEquals(id + "_3_17.gif", activity.findViewById(R.id.imageView17).getTag());
        // while the other styles download the user picks one
        assertTrue("still downloading", thumbnail(styles, "8") instanceof GifDrawable);
        // Style 5 is picked before its download finishes, so the pick must survive the gallery
        // being rebuilt as the downloads complete.
        styles.findViewWithTag("5").performClick();

        // Waits until both styles have all Backend.STICKERS files and both buttons carry built
        // thumbnails, advancing the main looper between polls.
        waitAsTimePasses(() -> stickersSaved(id, "5") && stickersSaved(id, "8")
                && thumbnail(styles, "5") instanceof LayerDrawable && thumbnail(styles, "8") instanceof LayerDrawable);
        settle();
        // Counts the visible tour views. Each finished download rebuilds the gallery, and none of
        // those rebuilds may show another tour.
        assertEquals("one first-start tour, however often the gallery was rebuilt", 1, Flows.tours(activity).stream().filter(t -> t.getVisibility() == View.VISIBLE).count());
        assertTrue(((RadioButton) styles.findViewWithTag("5")).isChecked());
        assertEquals(id + "_5_00.gif", activity.findViewById(R.id.imageView00).getTag());
        assertEquals(id + "_5_17.gif", activity.findViewById(R.id.imageView17).getTag());
        // fetches counts only explicit op=collection requests for style 5. One is allowed, whether
        // the pick asked for the style or the background download had already covered it.
        assertTrue("fetched once at most", fetches(id, "5") <= 1);
        // the thumbnail is the style's first sticker with the logo masked
        assertEquals(Color.WHITE, cornerOf(thumbnail(styles, "8"), true));
        assertNotEquals(Color.WHITE, cornerOf(new GifDrawable(file(id + "_8_00.gif")), false));

        // the user leaves and later starts the app again: the downloaded styles are kept
        leave(activity);
        // A new activity after leave alone: the gallery comes back on style 3, not on the style 5
        // picked before.
        MainActivity again = Flows.launch();
        waitAsTimePasses(() -> (id + "_3_00.gif").equals(again.findViewById(R.id.imageView00).getTag()));
        ((RadioGroup) again.findViewById(R.id.collections_styles_group)).findViewWithTag("8").performClick();
        assertEquals(id + "_8_00.gif", again.findViewById(R.id.imageView00).getTag());
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.collections_progress_container).getVisibility());
        assertEquals(0, fetches(id, "8"));
    }

    @Test
    public void aStyleNotDownloadedYetIsFetchedWhenChosen() throws Exception {
        // the network drops right after the avatar is saved: the other styles don't download
        MainActivity activity = saveAvatarThenLoseNetwork();
        String id = currentProfile();
        RadioGroup styles = activity.findViewById(R.id.collections_styles_group);
        View progress = activity.findViewById(R.id.collections_progress_container);
        // Style 8 keeps its placeholder thumbnail because its background download never got
        // through.
        assertTrue(thumbnail(styles, "8") instanceof GifDrawable);
        // offline, the fetch fails: the progress goes away and the screen takes touches again
        styles.findViewWithTag("8").performClick();
        // Right after the click the progress covers the screen and the window carries
        // FLAG_NOT_TOUCHABLE, which touchable checks.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(touchable(activity));
        waitAsTimePasses(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(touchable(activity));
        // The failed fetch leaves the style shown before, style 3, in the grid.
        assertEquals(id + "_3_00.gif", activity.findViewById(R.id.imageView00).getTag());

        // back online (the stand-in restarted, so the photo goes up again)
        mBackend = Backend.start();
        // Selects 3 before 8 so that 8 is chosen anew after the failed attempt.
        styles.findViewWithTag("3").performClick();
        styles.findViewWithTag("8").performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitAsTimePasses(() -> (id + "_8_00.gif").equals(activity.findViewById(R.id.imageView00).getTag()));
        assertEquals(id + "_8_17.gif", activity.findViewById(R.id.imageView17).getTag());
        assertTrue(fetches(id, "8") > 0);
        assertNotEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(touchable(activity));
    }

    @Test
    public void aStickerTheServerFailedToSendIsFetchedOnTheNextStart() throws Exception {
        // Requests matching _8_0.gif get status 500 with body busy. The later call with 0 and null
        // lifts this.
        mBackend.answer("_8_0.gif", 500, "busy");
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        String id = currentProfile();
        // The wait passes once style 8's sticker 17 is on disk and the refused request for sticker
        // 0 has been made, so the background job has gone past the failure.
        waitAsTimePasses(() -> file(id + "_8_17.gif").exists() && mBackend.requests().stream().anyMatch(r -> r.endsWith(id + "_8_0.gif")));
        settle();

        // the server answers again; the user leaves and later starts the app again
        mBackend.answer("_8_0.gif", 0, null);
        leave(activity);
        // A new launch after leave; the wait passes only when every sticker of style 8, including
        // the refused one, is saved on this start and its thumbnail is built.
        RadioGroup styles = Flows.launch().findViewById(R.id.collections_styles_group);
        waitAsTimePasses(() -> stickersSaved(id, "8") && styles.findViewWithTag("8") != null && thumbnail(styles, "8") instanceof LayerDrawable);
    }

    @Test
    public void aFirstCollectionWithAnUnnumberedStickerStillEndsTheSave() throws Exception {
        // Every op=collection request is answered with a single res entry whose URL ends in
        // sticker.gif, a name with no style or index in it.
        mBackend.answer("op=collection", 200, "{\"code\": \"ok\", \"id\": \"1\", \"res\": [{\"url\": \"https://"
                + Backend.MAIN_HOST + "/v1.4/media/sticker.gif\"}]}");
        saveAvatar(Flows.openCamera(), Photos.selfie(400, 300));
        // The profile's .ser file exists only if the save reached its end despite the unnumbered
        // entry.
        assertTrue(file(currentProfile() + ".ser").exists());
    }

    @Test
    public void anotherAvatarIsCreatedAndTheUserSwitchesBetweenThem() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        String first = currentProfile();
        // Waiting for the first profile's style 8 lets its background downloads end before a
        // second avatar starts.
        waitAsTimePasses(() -> stickersSaved(first, "8"));
        settle();
        // The gallery's current-profile button opens the profile options, and the create button
        // there starts a new avatar that saveAvatar carries on in the same activity.
        activity.findViewById(R.id.collections_curr_prof_btn).performClick();
        waitAsTimePasses(() -> Flows.fragment(activity, "ProfileOptionsFragment") != null);
        activity.findViewById(R.id.profile_create_btn).performClick();
        saveAvatar(activity, Photos.selfie(300, 400));
        String second = currentProfile();
        // The current_profile preference now names the new avatar.
        assertNotEquals(first, second);
        waitAsTimePasses(() -> (second + "_3_00.gif").equals(activity.findViewById(R.id.imageView00).getTag()));

        activity.findViewById(R.id.collections_curr_prof_btn).performClick();
        waitAsTimePasses(() -> Flows.fragment(activity, "ProfileOptionsFragment") != null);
        RecyclerView others = activity.findViewById(R.id.profiles_collection);
        // The list shows only the other avatar, hence exactly one child.
        waitAsTimePasses(() -> others.getChildCount() == 1);
        others.getChildAt(0).performClick();
        // Tapping it closes the options fragment and makes the first profile current again.
        waitAsTimePasses(() -> Flows.fragment(activity, "ProfileOptionsFragment") == null);
        assertEquals(first, currentProfile());
        waitAsTimePasses(() -> (first + "_3_00.gif").equals(activity.findViewById(R.id.imageView00).getTag()));
        // its styles downloaded before are still there
        ((RadioGroup) activity.findViewById(R.id.collections_styles_group)).findViewWithTag("8").performClick();
        // Style 8 appears without waiting and with no op=collection request for the first id, so
        // switching profiles kept its files.
        assertEquals(first + "_8_00.gif", activity.findViewById(R.id.imageView00).getTag());
        assertEquals(0, fetches(first, "8"));
    }

    @Test
    public void newStylePromoShowsTheHiddenStyleAndSelectsIt() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        String id = currentProfile();
        // The wait makes sure style 11's files are saved even though the style is hidden, before
        // the promo selects it.
        waitAsTimePasses(() -> stickersSaved(id, "11"));
        settle();
        RadioGroup styles = activity.findViewById(R.id.collections_styles_group);
        assertNull(styles.findViewWithTag("11"));

        // The extras carry the style id and its display name, and the intent reaches the running
        // activity through onNewIntent.
        Intent push = new Intent(activity, MainActivity.class).putExtra("style_id", "11").putExtra("name", "Sketch");
        activity.onNewIntent(push);
        // The promo also brings the hidden style's button into the same group.
        waitAsTimePasses(() -> Flows.fragment(activity, "NewStyleFragment") != null && styles.findViewWithTag("11") != null);
        // the user taps the notification once more
        activity.onNewIntent(push);
        settle();
        // After the second delivery the promo still shows the style name formatted into
        // try_new_style, with an animated image.
        View promo = Flows.fragment(activity, "NewStyleFragment").getView();
        assertEquals(activity.getString(R.string.try_new_style, "Sketch"), ((TextView) promo.findViewById(R.id.textView8)).getText().toString());
        assertTrue(((GifImageView) promo.findViewById(R.id.smile_id)).getDrawable() instanceof GifDrawable);

        ((ViewGroup) promo).getChildAt(2).performClick();
        waitAsTimePasses(() -> Flows.fragment(activity, "NewStyleFragment") == null
                && (id + "_11_00.gif").equals(activity.findViewById(R.id.imageView00).getTag()));
        assertTrue(((RadioButton) styles.findViewWithTag("11")).isChecked());
    }

    @Test
    public void aPromoBeforeAnyAvatarClosesAndTheFirstLaunchGoesOn() {
        // The launch intent carries the promo extras and arrives before any avatar exists.
        Intent promo = Flows.launcher().putExtra("style_id", "11").putExtra("name", "Sketch");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, promo).setup().get();
        waitAsTimePasses(() -> Flows.fragment(activity, "NewStyleFragment") != null);
        // back closes it; the user is told of the style once more
        activity.onBackPressed();
        settle();
        assertNull(Flows.fragment(activity, "NewStyleFragment"));
        activity.onNewIntent(promo);
        waitAsTimePasses(() -> Flows.fragment(activity, "NewStyleFragment") != null);

        ((ViewGroup) Flows.fragment(activity, "NewStyleFragment").getView()).getChildAt(2).performClick();
        settle();
        assertNull(Flows.fragment(activity, "NewStyleFragment"));
        Flows.allowPermissions(activity);
        waitAsTimePasses(() -> Flows.fragment(activity, "HowToMakeFragment") != null);
    }

    @Test
    public void turningTheScreenKeepsOneOfEachScreenAndAPromoOnlyForALiveActivity() {
        // Granting camera and storage up front means no permission request is made, so the camera
        // fragment opens straight away under the promo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent promo = Flows.launcher().putExtra("style_id", "11").putExtra("name", "Sketch");
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, promo).setup();
        waitAsTimePasses(() -> Flows.fragment(launched.get(), "NewStyleFragment") != null && Flows.fragment(launched.get(), "fragment_camera") != null);
        // the screen turns while the promo shows over the first launch's camera
        launched.recreate();
        MainActivity activity = launched.get();
        settle();
        // Each of these tags must occur exactly once in the manager, or restoring added a second
        // copy.
        for (String tag : new String[]{"fragment_collectionsgallary", "fragment_preview", "fragment_camera", "NewStyleFragment"}) {
            assertEquals(tag, 1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count());
        }
        ((ViewGroup) Flows.fragment(activity, "NewStyleFragment").getView()).getChildAt(2).performClick();
        settle();
        assertNull(Flows.fragment(activity, "NewStyleFragment"));

        // told of the style once more, the user leaves at once and the system ends the activity
        activity.onNewIntent(promo);
        leave(activity);
        end(activity);
        settle();
    }

    @Test
    public void theFifthStartAsksForTheKeyboardAndTheEleventhForARating() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        String id = currentProfile();
        // All three background styles are saved first, so no download is running while activities
        // end and start.
        waitAsTimePasses(() -> stickersSaved(id, "5") && stickersSaved(id, "8") && stickersSaved(id, "11"));
        settle();
        // Each pass ends the activity and launches a new one, counting the starts after the avatar
        // was made. Only start 5 may show the keyboard dialog and only start 11 the rating dialog.
        for (int start = 1; start <= 11; start++) {
            leave(activity);
            end(activity);
            activity = Flows.launch();
            MainActivity current = activity;
            // The new gallery has to show a sticker before the dialogs are looked up.
            waitAsTimePasses(() -> current.findViewById(R.id.imageView00).getTag() != null);
            DialogFragment keyboard = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialog");
            // The keyboard dialog is a support DialogFragment, while the rating dialog is a
            // platform android.app.Fragment, so each is looked up in its own fragment manager.
            android.app.Fragment rating = activity.getFragmentManager().findFragmentByTag("RatingDialogFragment");
            // The AlertDialog fragment only counts as the keyboard dialog when the views of its
            // window include the keyboard_alert_title text.
            assertEquals("start " + start, start == 5, keyboard != null
                    && texts(keyboard.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.keyboard_alert_title)));
            assertEquals("start " + start, start == 11, rating != null);
        }
    }

    /* ******************************************************************* */

    /** Saves a new avatar, the network dropping once its first collection is in. */
    private MainActivity saveAvatarThenLoseNetwork() throws Exception {
        // Repeats saveAvatar's steps, but the main looper cannot be idled after the click, because
        // the server has to stop before any further main-thread work runs.
        MainActivity activity = Flows.openCamera();
        Flows.pickFromGallery(activity, Photos.selfie(400, 300));
        Flows.featureRow(activity, R.id.haircut);
        View preview = Flows.fragment(activity, "fragment_preview").getView();
        waitAsTimePasses(() -> preview.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        preview.findViewById(R.id.openGalleryBtn).performClick();
        // the save runs on a worker thread; the main thread is held until it has renamed the photo
        File photo = file("photo.jpeg");
        while (photo.exists()) Thread.sleep(20);
        // From here on every request fails, including the background style downloads.
        Backend.stop();
        // the main thread's tasks run one at a time, each at its time (a task posted now goes
        // before one posted earlier for later), until the gallery shows the saved style
        long end = System.currentTimeMillis() + 30_000;
        while (Flows.fragment(activity, "fragment_preview") != null
                || activity.findViewById(R.id.imageView00).getVisibility() != View.VISIBLE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // runOneTask runs just the next task, so the loop stops as soon as the gallery shows;
            // Thread.sleep(1) gives worker threads time between tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        return activity;
    }

    /** The preview's steps after the camera opened: a gallery photo, then save. */
    private static void saveAvatar(MainActivity activity, byte[] photo) {
        // Waits for the camera fragment to be resumed, not merely added, before a photo is picked.
        waitAsTimePasses(() -> Flows.fragment(activity, "fragment_camera") != null
                && Flows.fragment(activity, "fragment_camera").isResumed());
        Flows.pickFromGallery(activity, photo);
        Flows.featureRow(activity, R.id.haircut);
        View preview = Flows.fragment(activity, "fragment_preview").getView();
        // Save is pressed only once the preview's loading view is hidden.
        waitAsTimePasses(() -> preview.findViewById(R.id.loadingProgressView).getVisibility() != View.VISIBLE);
        preview.findViewById(R.id.openGalleryBtn).performClick();
        // The save counts as finished when the preview fragment is removed.
        waitAsTimePasses(() -> Flows.fragment(activity, "fragment_preview") == null);
    }

    /** The user goes home: the activity pauses, stops and saves its state. */
    private static void leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // The state goes into a fresh Bundle that is never passed on, so the next launch starts
        // without it.
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
    }

    /** The activity of an app left in the background goes away. */
    private static void end(Activity activity) {
        // Only onDestroy is called, so leave must run first to pause and stop the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    /** Lets the main thread and the background work run on for a while. */
    private static void settle() {
        // The condition ignores the app and only waits out one second of wall time, with the
        // looper idled in 50 ms steps meanwhile.
        long end = System.currentTimeMillis() + 1000;
        waitAsTimePasses(() -> System.currentTimeMillis() > end);
    }

    /** As waitFor, the main thread's clock going on meanwhile (its delayed work runs). */
    private static void waitAsTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll first advances the looper's clock by 50 ms, running whatever falls due,
            // then tests the condition; waitFor repeats the poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static boolean touchable(Activity activity) {
        // True when the window lacks FLAG_NOT_TOUCHABLE, which the app sets while its progress
        // blocks the screen.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private static Drawable thumbnail(RadioGroup styles, String style) {
        // Index 1 of the left, top, right, bottom compound drawables is the top one, the style
        // button's thumbnail.
        return ((RadioButton) styles.findViewWithTag(style)).getCompoundDrawables()[1];
    }

    /** The colour drawn near the bottom right corner of a sticker (inset in a style button or not). */
    private static int cornerOf(Drawable drawable, boolean inset) {
        int size = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.style_size_gif);
        int padding = inset ? RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.style_size_pad) : 0;
        // A thumbnail keeps the bounds its button gave it, which are offset by the padding, so the
        // bitmap is widened by the padding on both sides. A raw sticker gets size-by-size bounds
        // at the origin instead.
        Bitmap bitmap = Bitmap.createBitmap(size + 2 * padding, size, Bitmap.Config.ARGB_8888);
        if (!inset) drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        // The sample sits at 95% of size on each axis, shifted right by the padding. For example,
        // size 100 and padding 10 give a 120x100 bitmap sampled at (105, 95).
        return bitmap.getPixel(padding + size * 95 / 100, size * 95 / 100);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Gathers text depth first: a view's own text comes before its children's, in child order.
        // A RadioButton counts as a TextView and a RadioGroup as a ViewGroup.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** How often the style's whole collection was asked for (op=collection), not prefetched. */
    private long fetches(String id, String style) {
        // A request counts when it contains id=<profile>&style_type=<style>& and ends in
        // op=collection. The trailing & keeps style 8 from also matching a style 80.
        return mBackend.requests().stream().filter(r -> r.contains("id=" + id + "&style_type=" + style + "&") && r.endsWith("op=collection")).count();
    }

    private static boolean stickersSaved(String id, String style) {
        for (int n = 0; n < Backend.STICKERS; n++) {
            // Checks indexes 0 to Backend.STICKERS - 1 with two digits, so for id 12_34 and style
            // 5 the first file is 12_34_5_00.gif; the first missing file gives false. Locale.US
            // keeps the digits ASCII whatever the default locale.
            if (!file(String.format(Locale.US, "%s_%s_%02d.gif", id, style, n)).exists()) return false;
        }
        return true;
    }

    private static File file(String name) {
        // Names resolve in the app's internal files directory, where the tests find the saved
        // stickers and the profile's .ser file.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static String currentProfile() {
        Context context = RuntimeEnvironment.getApplication();
        // Gives null when no current_profile value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_profile", null);
    }
}
