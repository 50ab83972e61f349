/*
 * Robolectric tests send stickers to stub apps from the gallery's sharing sheet, from Messenger's
 * pick mode and from the app's own input method. They read the shared bytes back through the
 * content resolver and compare them with the sticker files the gallery wrote. Target apps are
 * faked with package entries, platform-version content providers and intent filters. The keyboard
 * is brought up by binding the input method service by hand, with a proxy for its privileged
 * operations. MP4 output is checked with external ffprobe and ffmpeg processes, so both must be on
 * the path. The last tests follow the keyboard setup wizard from the fifth start, from help and
 * from the sheet.
 */
package com.norleria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.window.WindowProviderService;
import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethod;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.norleria.android.activities.HelpActivity;
import com.norleria.android.keyboard.InputMethodService;
import com.norleria.android.keyboardWizard.setup.SetupWizardActivity;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a sticker, Messenger's pick mode, the sticker keyboard and its setup. */
public class SharingJobsTest extends BackendTestBase {

    /**
     * The Telegram package name. Several tests install a stub app under it and expect explicit
     * sends to its launch activity.
     */
    private static final String TELEGRAM = "org.telegram.messenger";

    /**
     * The application context, used for the package manager, files, preferences, settings and the
     * content resolver.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void stickerGoesToTheChosenAppAsAGifAndTheSecondShareAsksForARating() throws Exception {
        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        // an app whose label is styled text
        Flows.installShareApp("com.example.chat", "com.example.chat.Send", Html.fromHtml("<b>Chat</b>", Html.FROM_HTML_MODE_LEGACY));
        // The four apps are installed in an order different from the one the sheet shows, so the
        // titles check proves the sheet's own ordering.
        Flows.installShareApp("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        Flows.installShareApp("com.facebook.orca", "com.facebook.messenger.ShareActivity", "Messenger");
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        // The sticker's bytes are read from the file named by the tile's tag before sharing, to
        // compare with what the receiving app gets.
        byte[] sticker = sticker(activity, R.id.imageView02);

        RecyclerView apps = Flows.openSharingSheet(activity, R.id.imageView02);
        // The styled label shows as plain text in its TextView row, so "Chat" matches without
        // markup.
        assertEquals(Arrays.asList("Messenger", "WhatsApp", "Telegram", "Chat"), titles(apps));
        // Row 2 is Telegram, so the send intent is explicit to its launch activity and typed
        // image/gif.
        apps.getChildAt(2).performClick();
        Intent sent = Flows.nextStarted(i -> true);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName(TELEGRAM, "org.telegram.ui.LaunchActivity"), sent.getComponent());
        assertEquals("image/gif", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Apps other than WhatsApp get a content URI from the app's own provider, under a first
        // path segment "share".
        assertEquals("com.norleria.android.provider", stream.getAuthority());
        assertEquals("share", stream.getPathSegments().get(0));
        assertArrayEquals(sticker, read(stream));
        // No rating dialog fragment exists after the first share.
        assertNull(activity.getFragmentManager().findFragmentByTag("RatingDialogFragment"));

        // WhatsApp gets a file in the app's external storage
        Flows.openSharingSheet(activity, R.id.imageView02).getChildAt(1).performClick();
        // WhatsApp's intent names only its package. Its stream is a path URI to a file directly
        // inside external files/share, with the same bytes.
        sent = Flows.nextStarted(i -> true);
        assertEquals("com.whatsapp", sent.getPackage());
        stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(mContext.getExternalFilesDir(null), "share"), new File(stream.getPath()).getParentFile());
        assertArrayEquals(sticker, read(stream));
        // Pending transactions are run so that a rating fragment committed by this second share is
        // found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("RatingDialogFragment"));
    }

    @Test
    public void messengerGetsTheGifThroughItsSdk() throws Exception {
        // Before the SDK path applies, the stub Messenger package must be accepted despite its
        // missing signature; onEmulatorWithDebugBuild arranges that.
        onEmulatorWithDebugBuild();
        Flows.installShareApp("com.facebook.orca", "com.facebook.messenger.ShareActivity", "Messenger");
        // The stub provider reports protocol version 20150314, and the send intent carries that
        // same number in its PROTOCOL_VERSION extra.
        platformVersions("com.facebook.orca", "com.facebook.orca.provider.MessengerPlatformProvider", 20150314);
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));

        Flows.openSharingSheet(activity, R.id.imageView00).getChildAt(0).performClick();

        // The SDK path starts Messenger for a result under
        // MainActivity.REQUEST_CODE_SHARE_TO_MESSENGER, so it is read from the for-result queue.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_SHARE_TO_MESSENGER, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals("image/gif", sent.intent.getType());
        assertEquals(20150314, sent.intent.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0));
        assertArrayEquals(sticker(activity, R.id.imageView00), read(sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void instagramGetsAnMp4MadeFromTheGif() throws Exception {
        Flows.installShareApp("com.instagram.android", "com.instagram.share.ShareHandlerActivity", "Instagram");
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));

        Flows.openSharingSheet(activity, R.id.imageView00).getChildAt(0).performClick();
        // Converting to MP4 shows a dialog as soon as the row is tapped. It is taken as the latest
        // dialog before the looper runs the conversion.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Intent sent = Flows.nextStarted(i -> true);
        // Once the send intent has been found, the progress dialog is closed.
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity"), sent.getComponent());
        assertEquals("video/mp4", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The MP4 is served by the app's provider under share/sticker.mp4.
        assertEquals("content://com.norleria.android.provider/share/sticker.mp4", stream.toString());
        // assertMp4Of checks the codec, the 640x640 size and the first frame's mean colour against
        // the source GIF.
        assertMp4Of(stickerFile(activity, R.id.imageView00), read(stream));
    }

    @Test
    public void facebookGetsTheMp4ThroughItsShareDialog() throws Exception {
        onEmulatorWithDebugBuild();
        Flows.installShareApp("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "Facebook");
        // The Facebook app is faked as a ProxyAuth activity that takes the platform action in the
        // default category.
        ComponentName proxy = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(proxy);
        IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        platform.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(proxy, platform);
        // Two protocol versions are offered. The intent that comes out carries the video as the
        // first entry of MEDIA inside METHOD_ARGS.
        platformVersions("com.facebook.katana", "com.facebook.katana.provider.PlatformProvider", 20160327, 20170417);
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));

        Flows.openSharingSheet(activity, R.id.imageView00).getChildAt(0).performClick();

        Intent sent = Flows.nextStarted(i -> true);
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        Bundle medium = (Bundle) sent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getParcelableArrayList("MEDIA").get(0);
        assertEquals("VIDEO", medium.getString("type"));
        // The MEDIA entry is typed VIDEO, and its uri string is parsed and read through the
        // resolver like any stream.
        assertMp4Of(stickerFile(activity, R.id.imageView00), read(Uri.parse(medium.getString("uri"))));
    }

    @Test
    public void aSheetRestoredAfterTheProcessEndedStillSendsTheSticker() throws Exception {
        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        Flows.openSharingSheet(activity, R.id.imageView00);

        // the user leaves with the sheet up; the system ends the process, then restores the activity
        MainActivity again = Robolectric.buildActivity(MainActivity.class, Flows.launcher()).setup(Flows.afterTheProcessEnds(activity)).get();
        // The restored sheet and its dialog are awaited, then its list must load the single
        // installed app.
        waitFor(() -> Flows.sheet(again) != null && Flows.sheet(again).getDialog() != null);
        RecyclerView apps = Flows.sheet(again).getDialog().findViewById(R.id.recyclerView_sharingDialog_content);
        waitFor(() -> apps.getChildCount() == 1);

        apps.getChildAt(0).performClick();
        Intent sent = Flows.nextStarted(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals(new ComponentName(TELEGRAM, "org.telegram.ui.LaunchActivity"), sent.getComponent());
        // Sending from the restored sheet also closes it.
        waitFor(() -> Flows.sheet(again) == null);
    }

    @Test
    public void withoutAppsTheSheetIsEmptyAndAMissingStickerSendsNothing() throws Exception {
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        // Tile 1 is clicked directly while no share app is installed.
        activity.findViewById(R.id.imageView01).performClick();
        waitFor(() -> Flows.sheet(activity) != null && Flows.sheet(activity).getDialog() != null);
        View content = Flows.sheet(activity).getDialog().findViewById(R.id.linearLayout_sharingDialog_behavior);
        waitFor(() -> content.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT);  // loaded: the list fills the sheet
        RecyclerView none = content.findViewById(R.id.recyclerView_sharingDialog_content);
        // The list's adapter holds no items at all.
        assertEquals(0, none.getAdapter().getItemCount());
        // The empty sheet is dismissed so the openSharingSheet calls below make fresh sheets.
        Flows.sheet(activity).dismiss();

        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        Flows.installShareApp("com.instagram.android", "com.instagram.share.ShareHandlerActivity", "Instagram");
        // The tile's sticker file is deleted first, so both the direct send (row 1) and the
        // conversion path (row 0) have no file to send.
        assertTrue(stickerFile(activity, R.id.imageView01).delete());
        Flows.openSharingSheet(activity, R.id.imageView01).getChildAt(1).performClick();
        Flows.openSharingSheet(activity, R.id.imageView01).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is the conversion's ProgressDialog. It is already closed, and neither
        // tap started an activity.
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickModeReturnsTheTappedStickerToMessenger() throws Exception {
        // An avatar is made first so stickers exist, then that activity is finished to free the
        // screen for the pick launch.
        Flows.makeAvatar(Photos.selfie(400, 300)).finish();
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-7");
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        // The pick intent carries the thread token inside the app-link bundle's extras, and its
        // category names the platform version.
        Intent pick = new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLink);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        waitFor(() -> activity.findViewById(R.id.imageView03) != null
                && activity.findViewById(R.id.imageView03).getVisibility() == View.VISIBLE);
        // In pick mode the back control is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collections_back).getVisibility());
        activity.findViewById(R.id.imageView03).performClick();

        // A tap finishes the activity with RESULT_OK, the GIF as data and the same thread token,
        // thread-7, copied back.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("image/gif", result.getType());
        assertEquals("thread-7", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
        assertArrayEquals(sticker(activity, R.id.imageView03), read(result.getData()));
    }

    @Test
    @Config(shadows = ShadowWindowProviderService.class)
    public void keyboardSendsATappedStickerToTheAppBeingTypedInAndNextSwitchesBack() throws Exception {
        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        Flows.makeAvatar(Photos.selfie(400, 300)).finish();
        // Background downloads are allowed to settle first, so the set of profile sticker files
        // stays fixed while the grid is compared with it.
        downloadsSettle();
        // switches counts the calls to switchToPreviousInputMethod that reach the proxy made in
        // startKeyboard.
        AtomicInteger switches = new AtomicInteger();
        InputMethodService ime = startKeyboard(switches);

        View keyboard = startInput(ime, TELEGRAM);
        RecyclerView grid = keyboard.findViewById(R.id.keyboard_grid);
        // The grid holds one cell per GIF file of the current profile.
        assertEquals(profileStickers().size(), grid.getAdapter().getItemCount());
        grid.getChildAt(4).performClick();

        // The keyboard starts the send from a service context, so the intent is read from the
        // application and must carry FLAG_ACTIVITY_NEW_TASK.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(TELEGRAM, sent.getPackage());
        assertEquals("image/gif", sent.getType());
        assertEquals(mContext.getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        byte[] stream = read(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Which file backs cell 4 isn't known here, so the stream only has to match one of the
        // profile's stickers.
        assertTrue(profileStickers().stream().anyMatch(file -> Arrays.equals(bytes(file), stream)));

        // The next action asks the system to switch to the previous keyboard, and the proxy counts
        // exactly one request.
        keyboard.findViewById(R.id.keyboardview_action_next).performClick();
        assertEquals(1, switches.get());
    }

    @Test
    @Config(shadows = ShadowWindowProviderService.class)
    public void keyboardSendsVkAJpegOfTheSticker() throws Exception {
        Flows.installShareApp("com.vkontakte.android", "com.vkontakte.android.SendActivity", "VK");
        Flows.makeAvatar(Photos.selfie(400, 300)).finish();
        downloadsSettle();

        startInput(startKeyboard(new AtomicInteger()), "com.vkontakte.android")
                .<RecyclerView>findViewById(R.id.keyboard_grid).getChildAt(0).performClick();

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.vkontakte.android", sent.getPackage());
        // For this editor package the keyboard sends image/jpeg as a file in external files/share.
        // Decoding it with a positive width shows it is a readable picture.
        assertEquals("image/jpeg", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(mContext.getExternalFilesDir(null), "share"), new File(stream.getPath()).getParentFile());
        byte[] jpeg = read(stream);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(frame);
        assertTrue(frame.getWidth() > 0);
    }

    @Test
    @Config(shadows = ShadowWindowProviderService.class)
    public void keyboardSendsNothingForAMissingStickerOrToAnAppThatTakesNoGif() throws Exception {
        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        Flows.makeAvatar(Photos.selfie(400, 300)).finish();
        downloadsSettle();
        InputMethodService ime = startKeyboard(new AtomicInteger());
        // the device says so when no activity takes an intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // With checkActivities on, the send to the uninstalled notes package resolves to no
        // activity, so nothing is recorded as started.
        RecyclerView grid = startInput(ime, "com.example.notes").findViewById(R.id.keyboard_grid);
        grid.getChildAt(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        grid = startInput(ime, TELEGRAM).findViewById(R.id.keyboard_grid);
        // the default screen, 320 px wide, still has two columns when the keyboard opens again
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Deleting every profile sticker leaves the next tap with no file to send.
        for (File sticker : profileStickers()) assertTrue(sticker.delete());
        grid.getChildAt(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fifthGalleryStartOffersTheKeyboardSetupWhichEndsOnceTheKeyboardIsOn() throws Exception {
        Flows.makeAvatar(Photos.selfie(400, 300)).finish();
        MainActivity activity = null;
        // Each loop pass finishes the previous activity and launches anew. Only the fifth pass may
        // show the keyboard prompt, and each earlier pass must not.
        for (int start = 1; start <= 5; start++) {
            if (activity != null) activity.finish();
            activity = Flows.launch();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("start " + start, start == 5, keyboardPrompt(activity) != null);
        }
        // Activities started so far are drained first, so the next one found is whatever the
        // prompt's positive button starts.
        DialogFragment prompt = keyboardPrompt(activity);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        ((android.support.v7.app.AlertDialog) prompt.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent wizard = Flows.nextStarted(i -> true);
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());

        ActivityController<SetupWizardActivity> setup = Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
        // The wizard's first step sends the user to the system's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(setup.get()).getNextStartedActivity().getAction());
        // the user turns the keyboard on in the settings and comes back
        enableKeyboard();
        // Coming back with the keyboard enabled but not yet chosen keeps the wizard open.
        setup.pause().resume();
        assertFalse(setup.get().isFinishing());
        // the system's picker covers the window; the user picks the keyboard
        setup.get().onWindowFocusChanged(false);
        // The default input method is stored as the service's component in short flattened form,
        // the form the setting uses.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(mContext, InputMethodService.class).flattenToShortString());
        setup.get().onWindowFocusChanged(true);
        assertTrue(setup.get().isFinishing());
    }

    @Test
    public void helpAndTheSharingSheetOpenTheKeyboardSetupUntilTheKeyboardIsOn() throws Exception {
        Flows.installShareApp(TELEGRAM, "org.telegram.ui.LaunchActivity", "Telegram");
        MainActivity activity = Flows.makeAvatar(Photos.selfie(400, 300));
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        // MainActivity's earlier starts were drained, so the next started activity is the help
        // request. Its result goes back through receiveResult.
        activity.findViewById(R.id.action_show_help).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, request).setup().get();
        help.findViewById(R.id.button_help_keyboard).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertEquals(SetupWizardActivity.class.getName(), Flows.nextStarted(i -> true).getComponent().getClassName());

        Flows.openSharingSheet(activity, R.id.imageView00);
        View keyboardButton = Flows.sheet(activity).getDialog().findViewById(R.id.kb_button);
        // While the keyboard is off, the sheet shows a keyboard button that opens the wizard.
        assertEquals(View.VISIBLE, keyboardButton.getVisibility());
        keyboardButton.performClick();
        Intent wizard = Flows.nextStarted(i -> true);
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // back from the settings without turning the keyboard on: the wizard gives up
        ActivityController<SetupWizardActivity> setup = Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
        // Resuming without the keyboard enabled makes the wizard finish.
        setup.pause().resume();
        assertTrue(setup.get().isFinishing());

        // After the keyboard is enabled, the earlier sheet is awaited gone. A newly opened sheet
        // then hides its keyboard button as GONE.
        enableKeyboard();
        waitFor(() -> Flows.sheet(activity) == null);
        Flows.openSharingSheet(activity, R.id.imageView00);
        assertEquals(View.GONE, Flows.sheet(activity).getDialog().findViewById(R.id.kb_button).getVisibility());
    }

    // --- the device and the other apps ---

    /**
     * An emulator running a debug build of the app: the Facebook SDK then takes the Facebook apps
     * the test installs as genuine (they can't carry Facebook's signature).
     */
    private void onEmulatorWithDebugBuild() {
        ShadowBuild.setBrand("generic");
        // The flag is ORed into the application's live ApplicationInfo, so it stays set for the
        // rest of the test.
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** A Facebook app's provider that tells which platform protocol versions it speaks. */
    private void platformVersions(String pkg, String authority, Integer... versions) {
        // The provider is registered under the given authority, with its name built from the
        // package. Versions serves its queries.
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = pkg;
        info.name = pkg + ".PlatformProvider";
        shadowOf(mContext.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(Versions.class).create(info);
        // sVersions is static, so the versions from the latest call answer every query, whichever
        // authority is asked.
        Versions.sVersions = versions;
    }

    /**
     * Each query returns a cursor with one "version" column and one row per configured version, in
     * the order given. Every write is ignored.
     */
    public static final class Versions extends ContentProvider {
        static Integer[] sVersions;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"version"});
            for (Integer version : sVersions) cursor.addRow(new Object[]{version});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The user turns the app's keyboard on in the system settings. */
    private void enableKeyboard() {
        // Enabling is simulated by making the input method manager list this app's service as the
        // only enabled input method.
        InputMethodInfo keyboard = new InputMethodInfo(mContext.getPackageName(), InputMethodService.class.getName(), "Stickers", null);
        shadowOf((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(keyboard));
    }

    /**
     * The system binds the keyboard and hands it its token; its requests to switch to the
     * previous keyboard are counted.
     */
    private static InputMethodService startKeyboard(AtomicInteger switches) {
        InputMethodService ime = Robolectric.buildService(InputMethodService.class).create().get();
        IBinder token = new Binder();
        IInputMethod.InitParams params = new IInputMethod.InitParams();
        params.token = token;
        // A dynamic proxy answers asBinder with the token and completes
        // switchToPreviousInputMethod's future with true. Every other call, and those two, return
        // null.
        params.privilegedOperations = (IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                SharingJobsTest.class.getClassLoader(), new Class<?>[]{IInputMethodPrivilegedOperations.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return token;
                    if (method.getName().equals("switchToPreviousInputMethod")) {
                        switches.incrementAndGet();
                        ((AndroidFuture<Boolean>) args[0]).complete(true);
                    }
                    return null;
                });
        try {
            // onBind yields the IInputMethod binder. initializeInternal hands over the token and
            // the proxy, as the system does when it binds a keyboard.
            IInputMethod.Stub.asInterface(ime.onBind(new Intent(InputMethod.SERVICE_INTERFACE))).initializeInternal(params);
        } catch (Exception e) {
            // Any failure during the binder call becomes a test failure carrying the cause.
            throw new AssertionError(e);
        }
        // Idling runs the work that initialization posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return ime;
    }

    /** The window manager takes the keyboard's window token (Robolectric has no window manager for it). */
    @Implements(value = WindowProviderService.class, isInAndroidSdk = false)
    public static final class ShadowWindowProviderService {
        @Implementation
        protected void attachToWindowToken(IBinder token) {
        }
    }

    /** Input starts in an editor of the app; returns the keyboard's view as the IME window lays it out. */
    private static View startInput(InputMethodService ime, String editorPackage) {
        EditorInfo editor = new EditorInfo();
        editor.packageName = editorPackage;
        // Input starts in a new editor (restarting is false) whose package tells the keyboard
        // which app the sticker goes to.
        ime.onStartInput(editor, false);
        View keyboard = ime.onCreateInputView();
        // The view is measured 720 px wide, exactly, and at most 1280 tall, then laid out, so the
        // grid's children exist and can be clicked.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        keyboard.layout(0, 0, keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Activities started while input began were drained, so a test's next
        // getNextStartedActivity sees only what its tap starts.
        return keyboard;
    }

    // --- the app's screens ---

    private static DialogFragment keyboardPrompt(MainActivity activity) {
        // The prompt is the first support fragment of the base-UI AlertDialog type. null means no
        // prompt is added.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.galnevik.internal.baseui.AlertDialog) return (DialogFragment) fragment;
        }
        return null;
    }

    private static List<String> titles(RecyclerView apps) {
        List<String> titles = new ArrayList<>();
        // Each row is a TextView, so its text is the app label as shown.
        for (int i = 0; i < apps.getChildCount(); i++) titles.add(((TextView) apps.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Waits until the gallery's background downloads (the other styles) are over. */
    private void downloadsSettle() {
        // last holds the last seen request count and the wall-clock time it changed. The -1 makes
        // the first poll record a time.
        long[] last = {-1, 0};
        waitFor(() -> {
            if (mBackend.requests().size() != last[0]) {
                last[0] = mBackend.requests().size();
                last[1] = System.currentTimeMillis();
            }
            // Downloads count as settled once no new backend request has arrived for more than 1.5
            // s of wall-clock time.
            return System.currentTimeMillis() - last[1] > 1500;
        });
    }

    // --- files ---

    private File stickerFile(MainActivity activity, int tile) {
        // Each tile's tag holds its sticker's file name in the app's files directory.
        return new File(mContext.getFilesDir(), (String) activity.findViewById(tile).getTag());
    }

    private byte[] sticker(MainActivity activity, int tile) {
        return bytes(stickerFile(activity, tile));
    }

    private List<File> profileStickers() {
        // The current profile's stickers are the GIF files whose names start with the profile name
        // stored in preferences.
        String profile = PreferenceManager.getDefaultSharedPreferences(mContext).getString("current_profile", null);
        return Arrays.asList(mContext.getFilesDir().listFiles((dir, name) -> name.startsWith(profile) && name.endsWith(".gif")));
    }

    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // An unreadable file becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private byte[] read(Uri uri) throws Exception {
        // Reading through the resolver works for both the provider's content URIs and the plain
        // file URIs, and the stream is closed afterwards.
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** An H.264 MP4 of 640x640 whose first picture is the GIF's (compared by mean colour). */
    private static void assertMp4Of(File gif, byte[] mp4) throws Exception {
        File video = File.createTempFile("sticker", ".mp4");
        try {
            Files.write(video.toPath(), mp4);
            // ffprobe prints one key=value line per field. The expected text pins a single H.264
            // stream of 640x640.
            String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                    "-of", "default=nw=1", video.getPath());
            assertEquals("codec_name=h264\nwidth=640\nheight=640\n", streams);
            byte[] gifColour = meanColour(gif);
            byte[] mp4Colour = meanColour(video);
            // Each RGB channel of the two one-pixel means may differ by less than 24. & 0xff reads
            // the bytes unsigned, so byte -56 becomes 200.
            for (int i = 0; i < 3; i++) {
                assertTrue(Arrays.toString(gifColour) + " " + Arrays.toString(mp4Colour),
                        Math.abs((gifColour[i] & 0xff) - (mp4Colour[i] & 0xff)) < 24);
            }
        } finally {
            // The temp file is deleted even when an assertion fails.
            video.delete();
        }
    }

    private static byte[] meanColour(File picture) throws Exception {
        // ffmpeg decodes only the first frame, area-scales it to 1x1 and writes raw rgb24 to
        // stdout, so a good run yields exactly three bytes.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", picture.getPath(), "-frames:v", "1",
                "-vf", "scale=1:1:flags=area", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        assertEquals(3, rgb.length);
        return rgb;
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into the output, so a failing tool's message shows in the assertion
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
