/*
 * Robolectric tests drive MainActivity through help, the selfie tutorial, the rating dialog, the
 * Facebook page and app-link actions, and push-token registration. They assert on started intents,
 * toasts, fragments, drawn colours and the requests the fake backend records. Most tests first
 * build an avatar from a drawn selfie with Flows.makeAvatar, then tap views and let the main
 * looper run. Robolectric does not start the activities it records, so helpers such as answerHelp
 * build the target activity from the captured intent and hand its result back. Rating state sits
 * in default shared preferences across launches within one test, and the rating tests preset
 * count_of_enters to reach the asking start.
 */
package com.norleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.iid.InstanceID;
import com.norleria.android.activities.FeedbackActivity;
import com.norleria.android.activities.HelpActivity;
import com.norleria.android.keyboardWizard.setup.SetupWizardActivity;
import com.norleria.android.services.GcmTaskService;
import com.norleria.android.services.InstanceIDListenerService;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Help, the selfie tutorial, rating, the Facebook page and app link, and the push token. */
public class OtherJobsTest extends BackendTestBase {


    // Help -------------------------------------------------------------------

    @Test
    public void helpOpensTheSelfieTutorialTheSharingTourOrTheKeyboardSetup() throws Exception {
        // Making an avatar can leave the first-start showcase tour visible, so finishTour taps
        // through any visible tour before the toolbar help button is clicked.
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        finishTour(activity);

        // Each help answer goes through HelpActivity. answerHelp clicks the chosen button there
        // and returns its result to MainActivity, which here opens the selfie tutorial fragment.
        activity.findViewById(R.id.action_show_help).performClick();
        answerHelp(activity, R.id.button_help_selfie);
        waitFor(() -> Flows.fragment(activity, "HowToMakeFragment") != null);

        // The same help screen is reached a second time, this time from the button in
        // ProfileOptionsFragment's view.
        View options = openOptions(activity);
        options.findViewById(R.id.profile_show_help_btn).performClick();
        answerHelp(activity, R.id.button_help_share);
        // The sharing answer starts a showcase tour. The first tap moves its spotlight on, and the
        // test waits until the spotlight's x is the horizontal centre of tile imageView05. For
        // example, a tile at window x 100 and 80 px wide gives 100 + 40 = 140.
        ShowcaseView tour = waitForTour(activity);
        tapTour(tour);
        View sticker = activity.findViewById(R.id.imageView05);
        int[] at = new int[2];
        sticker.getLocationInWindow(at);
        waitFor(() -> tour.getShowcaseX() == at[0] + sticker.getWidth() / 2);
        tapTour(tour);
        // The second tap ends the tour, which leaves the view in place but GONE.
        waitFor(() -> tour.getVisibility() == View.GONE);

        activity.findViewById(R.id.action_show_help).performClick();
        answerHelp(activity, R.id.button_help_keyboard);
        // The keyboard answer starts SetupWizardActivity through an explicit intent, so the intent
        // is matched by its component's class name.
        Flows.nextStarted(i -> i.getComponent() != null
                && SetupWizardActivity.class.getName().equals(i.getComponent().getClassName()));
    }

    // The selfie tutorial ----------------------------------------------------

    @Test
    public void tutorialFadesInToItsEndStateThenItsButtonClosesIt() {
        // This is a fresh launch with no avatar. The tutorial fragment is awaited only after
        // permissions are granted and the choreographer is paused.
        MainActivity activity = Flows.launch();
        allowAndAwaitTutorial(activity);
        View bad = activity.findViewById(R.id.view_howToMake_bad0);
        View good = activity.findViewById(R.id.view_howToMake_good);
        View check = activity.findViewById(R.id.view_howToMake_check);
        // With the choreographer paused, no animation frame has run yet, so the sample backgrounds
        // and the check mark start with alpha 0.
        assertEquals(0, Color.alpha(drawn(bad.getBackground())));
        assertEquals(0, Color.alpha(drawn(good.getBackground())));
        assertEquals(0f, check.getAlpha(), 0f);

        // Twelve seconds of looper time, advanced as one idleFor, is taken here as enough for the
        // whole fade sequence to reach its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        // Three of the bad-selfie tiles are sampled for the same expected colour. drawn renders
        // each background, because a Drawable exposes no single colour to compare.
        for (int id : new int[]{R.id.view_howToMake_bad0, R.id.view_howToMake_bad4, R.id.view_howToMake_bad8}) {
            assertEquals(0xFFE57373, drawn(activity.findViewById(id).getBackground()));
        }
        assertEquals(0xFF81C784, drawn(good.getBackground()));
        assertEquals(1f, check.getAlpha(), 0f);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(1f, activity.findViewById(R.id.textView_howToMake_title).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.textView_howToMake_goodSelfie).getAlpha(), 0f);
        // The wrong-selfies caption ends INVISIBLE, keeping its layout space, while the title and
        // the good-selfie caption end at alpha 1.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_howToMake_wrongSelfies).getVisibility());
        TextView button = activity.findViewById(R.id.button_howToMake);
        assertEquals(activity.getString(R.string.htm_ok), button.getText().toString());

        // At the end state the button reads htm_ok. Clicking it removes the tutorial fragment and
        // leaves the camera fragment added.
        button.performClick();
        waitFor(() -> Flows.fragment(activity, "HowToMakeFragment") == null);
        assertNotNull(Flows.fragment(activity, "fragment_camera"));
    }

    @Test
    public void tutorialLeftWithTheBackKeyBeforeItsEndLeavesTheCameraRunning() {
        // A controller is kept, unlike with Flows.launch, so the activity can be paused and
        // resumed while the tutorial is showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup();
        MainActivity activity = controller.get();
        allowAndAwaitTutorial(activity);
        // the user glances at another app and comes back, then leaves the tutorial
        controller.pause().resume();
        // Three seconds is well short of the twelve the first test lets run, so back is pressed
        // before the tutorial reaches its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Back must remove the tutorial fragment straight away. A plain idle, with no added time,
        // is enough to settle it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Flows.fragment(activity, "HowToMakeFragment"));

        // The clock then runs past where the tutorial's animations would have ended, and the
        // camera fragment must still have its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNotNull(Flows.fragment(activity, "fragment_camera").getView());
    }

    /** Allows the permissions, then moves the clock on until the tutorial shows. */
    private static void allowAndAwaitTutorial(MainActivity activity) {
        // The loop moves the clock on 10 ms at a time, for at most 3000 steps, that is 30 s of
        // looper time, and fails with "no tutorial" if the fragment never appears.
        Flows.allowPermissions(activity);
        // from here frames come only as the test moves the clock on
        ShadowChoreographer.setPaused(true);
        for (int step = 0; Flows.fragment(activity, "HowToMakeFragment") == null; step++) {
            assertTrue("no tutorial", step < 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // Rating -----------------------------------------------------------------

    @Test
    public void fourOrFiveStarsOpenTheStorePageAndARatedAppIsNotAskedAgain() throws Exception {
        // With an avatar made, the toolbar's rate action opens the rating dialog directly.
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        activity.findViewById(R.id.action_rate_app).performClick();
        // A five-star tap opens the store page through an ACTION_VIEW intent and shows the
        // confirmation toast.
        tapStar(waitForRateDialog(), 5);

        Intent store = Flows.nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The market URI carries the app's own package name, read at run time from getPackageName.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals(activity.getString(R.string.collections_rate_confirm), ShadowToast.getTextOfLatestToast());

        // the 11th start of a rated app asks nothing
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("count_of_enters", 10).commit();
        // With the counter preset to 10, this launch raises it to 11. That is the start on which
        // the third rating test shows an unrated app being asked, so waiting for 11 proves the
        // launch's counting has run before the dialog check.
        Flows.launch();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("count_of_enters", 0) == 11);
        // idle lets any dialog posted after the count update reach the screen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rateDialogShowing());
    }

    @Test
    public void aRatedAppIsNotAskedAgainOnTheSecondShare() throws Exception {
        // One share app is installed so share can send a sticker to it both before and after
        // rating.
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        Flows.installShareApp("com.example.chat", "com.example.chat.ShareActivity", "Chat");
        // The first share does not ask for a rating. The app is then rated with four stars from
        // the toolbar, which also opens the store.
        share(activity);
        activity.findViewById(R.id.action_rate_app).performClick();
        tapStar(waitForRateDialog(), 4);
        Flows.nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));

        // A second share would ask an unrated app. This app is rated, so no showing dialog with a
        // rating bar may exist.
        share(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rateDialogShowing());
    }

    @Test
    public void theEleventhStartAsksForARatingAndFewStarsOpenTheFeedbackScreen() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        // asked from the options screen, the user answers "not now": the app stays unrated
        openOptions(activity).findViewById(R.id.profile_rate_app_btn).performClick();
        // Cancel closes the dialog without a rating being given, so the later start still asks.
        waitForRateDialog().findViewById(R.id.ratedlg_cancelBtn).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // reset clears the record of the cancelled dialog so waitForRateDialog cannot return it
        // again.
        ShadowDialog.reset();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("count_of_enters", 10).commit();
        Flows.launch();
        // A two-star tap leads to FeedbackActivity instead of the store.
        tapStar(waitForRateDialog(), 2);

        Intent feedback = Flows.nextStarted(i -> i.getComponent() != null
                && FeedbackActivity.class.getName().equals(i.getComponent().getClassName()));
        // The feedback screen is built by hand from the captured intent, because Robolectric only
        // records the start.
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        // The click goes to the first child of the layout inside the content frame. The screen
        // then shows the thanks toast and finishes.
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(screen.getString(R.string.collections_rate_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    // The Facebook page and the app link -------------------------------------

    @Test
    public void facebookPageAndTheAppLinkLeaveTheApp() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        // With no Facebook app installed, the page opens as a plain https view intent.
        activity.findViewById(R.id.action_fb).performClick();
        assertEquals("https://www.facebook.com/exampleapp", Flows.nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // With Facebook app version 3002850 installed, the page opens through a facewebmodal deep
        // link that wraps the same web URL.
        installFacebook(3002850);
        activity.findViewById(R.id.action_fb).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/exampleapp",
                Flows.nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // The app-link action sends a chooser wrapping an ACTION_SEND, which
        // assertSharesTheAppLink unwraps.
        activity.findViewById(R.id.action_share_site).performClick();
        assertSharesTheAppLink(Flows.nextStarted(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));

        installFacebook(3002849);
        View options = openOptions(activity);
        options.findViewById(R.id.profile_fb_btn).performClick();
        assertEquals("fb://page/examplepage", Flows.nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        options.findViewById(R.id.profile_share_app_btn).performClick();
        assertSharesTheAppLink(Flows.nextStarted(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));
    }

    // The push token ---------------------------------------------------------

    @Test
    public void pushTokenReachesTheBalancerAtStartAndOnRefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the start (MyApplication) asked for the registration task
        runScheduledTask();
        // The test reads the token from InstanceID itself, with the same sender id and "GCM"
        // scope, to compare it with what reached the backend.
        String token = InstanceID.getInstance(app).getToken(GcmTaskService.GOOGLE_SENDER_ID, "GCM");
        // The backend keeps each registered token. Waiting for exactly one means the start
        // registered once.
        waitFor(() -> mBackend.tokens().size() == 1);
        assertEquals(token, mBackend.tokens().get(0));
        // Registration is a GET-style path /reg carrying type=android and the token as query
        // parameters.
        assertTrue(mBackend.requests().contains("/reg?type=android&token=" + token));
        // The accepted flag is awaited first, and only then is the stored token read and compared.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gcm_token_accepted", false));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", null));

        // the system tells the app its token was refreshed
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
        runScheduledTask();
        waitFor(() -> mBackend.tokens().size() == 2);
        // The refreshed token is the same value, so the backend holds it twice in arrival order.
        assertEquals(Arrays.asList(token, token), mBackend.tokens());
    }

    // helpers ----------------------------------------------------------------

    /** The system runs the service the app asked for (GcmNetworkManager starts it). */
    private static void runScheduledTask() {
        // Started services are drained in order until the GCM task service's intent turns up. Any
        // other intent is skipped, and running out of intents fails the test.
        Intent task;
        do {
            task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(task);
        } while (task.getComponent() == null || !GcmTaskService.class.getName().equals(task.getComponent().getClassName()));
        // The task service is built from that intent and given a start command, so its scheduled
        // work runs as the network manager would run it.
        Robolectric.buildService(GcmTaskService.class, task).create().startCommand(0, 1);
    }

    /** HelpActivity, started for a result, gets the button tap; its result goes back. */
    private static void answerHelp(MainActivity activity, int button) {
        // The help request is taken from activities started for a result, which keeps its request
        // code for the reply.
        ShadowActivity.IntentForResult found = Flows.nextStartedForResult(activity, i -> i.getComponent() != null
                && HelpActivity.class.getName().equals(i.getComponent().getClassName()));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, found.intent).setup().get();
        help.findViewById(button).performClick();
        assertTrue(help.isFinishing());
        // HelpActivity's result code and data, set before it finished, reach MainActivity's
        // onActivityResult under the original request code.
        shadowOf(activity).callOnActivityResult(found.requestCode,
                shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
    }

    /** The user taps the first sticker, then the chat app on the sharing sheet; the GIF leaves. */
    private static void share(MainActivity activity) {
        // Callers install one share app, so the sheet's first row is that app, and the send intent
        // must name its package.
        Flows.openSharingSheet(activity, R.id.imageView00).getChildAt(0).performClick();
        Flows.nextStarted(i -> Intent.ACTION_SEND.equals(i.getAction()) && "com.example.chat".equals(i.getPackage()));
    }

    private static View openOptions(MainActivity activity) {
        // remove_collection opens ProfileOptionsFragment. Its view is awaited as well, since the
        // fragment can be found before its view exists.
        activity.findViewById(R.id.remove_collection).performClick();
        waitFor(() -> Flows.fragment(activity, "ProfileOptionsFragment") != null
                && Flows.fragment(activity, "ProfileOptionsFragment").getView() != null);
        return Flows.fragment(activity, "ProfileOptionsFragment").getView();
    }

    private static void installFacebook(int versionCode) {
        // A bare PackageInfo carrying only the package name and version code is installed. A
        // second call with the same name replaces the version seen by the app.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
    }

    private static void assertSharesTheAppLink(Intent chooser) {
        // The chooser carries the real send intent in EXTRA_INTENT, and the link travels as plain
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://app.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Dialog waitForRateDialog() {
        // A dialog counts only when it is the latest one, is showing and holds a rating bar, so
        // other dialogs never match.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean rateDialogShowing() {
        // Every dialog shown in the test is checked, not just the latest, so an older rating
        // dialog still showing also counts.
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.rating_bar) != null);
    }

    /** A finger lifts on the n-th star of the rating dialog. */
    private static void tapStar(Dialog dialog, int star) {
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        // The bar must be laid out before the star centres can be computed from its width.
        waitFor(() -> bar.getWidth() > 0);
        int inner = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The tap lands at the centre of the n-th star inside the padding. For example, with width
        // 250, no padding and 5 stars, star 4 gives x = 250 × 3.5 / 5 = 175.
        float x = bar.getPaddingLeft() + inner * (star - 0.5f) / bar.getNumStars();
        // A DOWN and an UP at the same point, halfway down the bar, make a tap. The idle
        // afterwards runs the handlers the tap posts.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime. The event is recycled after
        // dispatch because MotionEvent.obtain draws it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first-start tour, if it shows, is tapped through as a user does. */
    private static void finishTour(MainActivity activity) {
        // Each tour still visible takes two taps, the same count the help test uses to end the
        // sharing tour.
        for (ShowcaseView tour : Flows.tours(activity)) {
            if (tour.getVisibility() == View.VISIBLE) {
                tapTour(tour);
                tapTour(tour);
            }
        }
        // One more second lets a closing tour finish hiding before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ShowcaseView waitForTour(MainActivity activity) {
        waitFor(() -> Flows.tours(activity).stream().anyMatch(t -> t.getVisibility() == View.VISIBLE));
        // waitFor has already ensured a visible tour exists, so findFirst().get() has a value.
        return Flows.tours(activity).stream().filter(t -> t.getVisibility() == View.VISIBLE).findFirst().get();
    }

    private static void tapTour(ShowcaseView tour) {
        // Any touch on the showcase view moves it on, and (5, 5) lies just inside its top-left
        // corner.
        touch(tour, MotionEvent.ACTION_DOWN, 5, 5);
        touch(tour, MotionEvent.ACTION_UP, 5, 5);
        // A second of looper time lets the tour's spotlight move or its hiding finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The colour in the middle of the drawable as drawn. */
    private static int drawn(Drawable drawable) {
        // The drawable is drawn into an 8x8 ARGB bitmap and pixel (4, 4) is read, so a plain
        // colour or gradient background gives its centre colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }
}
