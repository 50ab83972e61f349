/*
 * Shows the current profile's generated sticker styles as a scrolling row of radio buttons and,
 * for the checked style, a grid of eighteen GIF views, and sends a tapped GIF to another app.
 * invalidateProfile builds the buttons from the serialized Profile and the stored hidden-style
 * set. Checking a button goes through Callback and setStyle to invalidateSelectedStyle, which
 * either binds the grid from files on disk or runs Profile.update on a worker thread behind a
 * timed progress overlay and re-enters itself on success. Broadcasts, preview and options
 * callbacks and profile switches all lead back into invalidateProfile. The keyboard, delete and
 * help prompts run as AsyncScheduler sequences whose action methods are entered first with an
 * empty bundle, to show their UI, and again with its result. mProfile and mStyleId are shared with
 * worker threads, and the profile is written to "<id>.ser" on state save, on profile change and
 * after each successful update.
 */
package com.norleria.android;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.norleria.android.activities.HelpActivity;
import com.norleria.android.activities.HideLogoTransform;
import com.norleria.android.fragments.ProfileOptionsFragment;
import com.norleria.android.keyboardWizard.setup.SetupWizardActivity;
import com.galnevik.internal.baseui.AlertDialog;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.PermissionsManager;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

public class CollectionsGalleryFragment extends BaseContentFragment {

    public static final String NAME = "fragment_collectionsgallary";
    private static final String TAG = "CollectionsGallery";
    /**
     * Sequence 100 holds the single action CHECK_PERMISSIONS (0), which getPermissionsActionId
     * reports, so handleAction passes it on to the base class through its default branch.
     */
    private static final int WRITE_TO_STORAGE = 100;
    private static final int CHECK_PERMISSIONS = 0;
    /**
     * Key in the private "keyboard" preferences file. onCreate reads it into mSetKeyboardDlgCount
     * and onDestroy writes it back one higher, so it grows by one per destroyed instance.
     */
    private static final String KEY_VIEWS_COUNT = "count";
    /**
     * Key in the default preferences that checkKeyboardEnabled reads and then raises by one on
     * each call. It triggers the keyboard prompt when it reads 4 and the rating dialog when it
     * reads 10.
     */
    private static final String COUNT_OF_ENTERS = "count_of_enters";

    /**
     * Each sequence id equals its single action id (106, 107, 108). handleAction and
     * onSequenceFailed therefore switch on the sequence number while naming the action constants,
     * and the cases still match.
     */
    private static final int DELETE_CONFIRM_SEQUENCE = 106;
    private static final int KEYBOARD_CONFIRM_SEQUENCE = 107;
    private static final int HELP_SEQUENCE = 108;
    private static final int KEYBOARD_CONFIRM_ACTION = 107;
    private static final int DELETE_CONFIRM_ACTION = 106;
    private static final int HELP_ACTION = 108;

    /**
     * Saved-state key for mIsInitialStart. Once the first onStart has cleared the flag, a
     * recreated fragment does not rerun the start-up work.
     */
    private static final String STATE_IS_INITIAL_START = "is_initial_start";
    private static final String KEY_SHOW_AGAINE = "rep";
    private static final String KEYBOARD_SP_NAME = "keyboard";

    /**
     * Produces share file names such as "12345.gif" from a millisecond clock value and an
     * extension. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final String SHARE_FILE_FORMAT = "%d.%s";
    /**
     * Read by getFacebookPageURL to build either the app deep link or the plain web address.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/exampleapp";
    public static String FACEBOOK_PAGE_ID = "exampleapp";

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Percent counter behind the progress overlay. The task runnable raises it from 0, and every
     * path that hides the overlay resets it to 0.
     */
    private int progr;
    /**
     * Loaded in onCreate and written back plus one in onDestroy; nothing else in the fragment
     * changes it.
     */
    private int mSetKeyboardDlgCount = 0;
    /**
     * The self-reposting progress runnable. It is kept in a field so removeCallbacks can cancel
     * the pending post when the style finishes or the update fails.
     */
    private Runnable task;

    /**
     * Built once per fragment and attached to the styles group in onCreateWidgets, then detached
     * again in onDestroyWidgets.
     */
    private final Callback mCallback = new Callback(this);
    /**
     * Non-null while a guided tour is on screen. The tour's last tap and onDestroyWidgets hide it,
     * and invalidateProfile starts a tour only while this is null.
     */
    private ShowcaseView mShowcaseView = null;
    /**
     * Counts the finger-up events during the current tour. 0 means the first target is shown; any
     * higher value ends the tour.
     */
    private int mShowCaseCount = 0;
    /**
     * True until the first onStart, unless onCreate opens the preview or saved state restores
     * false. It also decides whether onCreateWidgets schedules the first profile rebuild.
     */
    private boolean mIsInitialStart = true;
    private RadioGroup mStylesGroup = null;
    private FrameLayout mProgressContainer = null;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Style ids the user has hidden. They are read from the "hidden" string set on each rebuild
     * that finds files, and stay null until such a rebuild runs.
     */
    private Set<String> mHidden = null;
    /**
     * Set on the recheck worker thread and cleared by a "restore_flag" broadcast. While it is
     * true, a rebuild that meets a missing thumbnail does not start another recheck.
     */
    private boolean nowUpdating = false;

    @Override
    protected final void initSequences(final AsyncScheduler.Builder builder) {
        // Registers each sequence with its single action so startSequence can later run it by id.
        builder
                .withSequence(WRITE_TO_STORAGE, CHECK_PERMISSIONS)
                .withSequence(KEYBOARD_CONFIRM_SEQUENCE, KEYBOARD_CONFIRM_ACTION)
                .withSequence(DELETE_CONFIRM_SEQUENCE, DELETE_CONFIRM_ACTION)
                .withSequence(HELP_SEQUENCE, HELP_ACTION);
    }

    @Override
    protected final int getPermissionsActionId() {
        // Tells the base class which action id performs the storage permission check.
        return CHECK_PERMISSIONS;
    }

    @Override
    protected final boolean handleAction(final int sequence, final int actionId, final Bundle state) throws AsyncScheduler.AsyncSchedulerException {
        // The three prompt actions are handled here and everything else goes to the base class.
        // Each action method returns false on its first, empty-bundle call after showing UI,
        // returns true once the result allows it, or throws to fail the sequence.
        switch (sequence) {
            case KEYBOARD_CONFIRM_ACTION:
                return keyboardConfirmAction(state);
            case DELETE_CONFIRM_ACTION:
                return deleteConfirmAction(state);
            case HELP_ACTION:
                return helpAction(state);
            default:
                return super.handleAction(sequence, actionId, state);
        }
    }

    @Override
    protected final void onSequenceCompleted(final int sequence, final Bundle state) {
        // cases fall through: the base handler runs once more for each following case
        switch (sequence) {
            case KEYBOARD_CONFIRM_SEQUENCE:
                onKeyboardConfirmCompleted(state);
                super.onSequenceCompleted(sequence, state);
            case DELETE_CONFIRM_SEQUENCE:
                // The guard stops a KEYBOARD_CONFIRM_SEQUENCE that falls through from running the
                // delete handling. Only the super call is shared between the cases.
                if (sequence == DELETE_CONFIRM_SEQUENCE) {
                    onDeleteConfirmCompleted(state);
                }
                super.onSequenceCompleted(sequence, state);
            case HELP_SEQUENCE:
                if (sequence == HELP_SEQUENCE) {
                    onHelpSelected(state);
                }
                super.onSequenceCompleted(sequence, state);
                break;
            default:
                break;
        }
        // Counting the calls for each case: KEYBOARD_CONFIRM_SEQUENCE reaches the base handler
        // four times, DELETE_CONFIRM_SEQUENCE three times, HELP_SEQUENCE twice and any other
        // sequence once.
        super.onSequenceCompleted(sequence, state);
    }

    @Override
    protected final void onSequenceFailed(final int sequence, final int actionId, final Bundle state) {
        // Only the keyboard prompt has its own failure handling, which just logs. Both branches
        // hand over to the base class exactly once.
        switch (sequence) {
            case KEYBOARD_CONFIRM_ACTION:
                onKeyboardConfirmFailed(state);
                super.onSequenceFailed(sequence, actionId, state);
                break;
            default:
                super.onSequenceFailed(sequence, actionId, state);
        }
    }

    /**
     * With an empty bundle it shows the OK/cancel dialog under request id KEYBOARD_CONFIRM_ACTION
     * and waits. On the next entry it reads the dialog's result: OK returns true, so
     * onKeyboardConfirmCompleted runs, and any other code fails the sequence.
     */
    private boolean keyboardConfirmAction(@NonNull final Bundle state) throws AsyncScheduler.AsyncSchedulerException {
        if (state.isEmpty()) {
            AlertDialog.create(getFragmentManager())
                    .withIcon(R.drawable.ic_keyboard_black_48dp)
                    .withTitle(R.string.keyboard_alert_title)
                    .withMessage(R.string.keyboard_alert_message)
                    .withPositiveButton(android.R.string.ok)
                    .withNegativeButton(android.R.string.cancel)
                    .withRequestId(KEYBOARD_CONFIRM_ACTION)
                    .show();
            return false;
        } else {
            final int resultCode = state.getBundle("on_dialog_result").getInt("result_code", -1);
            if (resultCode == AlertDialog.ALERT_RESULT_OK) {
                return true;
            }
            throw new AsyncScheduler.AsyncSchedulerException(KEYBOARD_CONFIRM_ACTION, state);
        }
    }

    /**
     * The bundle is not read, which is why helpAction can pass null. The fragment's context is
     * used for the explicit Intent, so the fragment must be attached.
     */
    private void onKeyboardConfirmCompleted(final Bundle state) {
        final Intent intent = new Intent();
        intent.setClass(getContext(), SetupWizardActivity.class);
        // NEW_TASK together with CLEAR_TOP brings up the setup wizard and closes any activities
        // stacked above an existing wizard instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Follows the same two-step pattern as keyboardConfirmAction: first show the delete dialog,
     * then return true only for OK. Any other result throws.
     */
    private boolean deleteConfirmAction(@NonNull final Bundle state) throws AsyncScheduler.AsyncSchedulerException {
        if (state.isEmpty()) {
            AlertDialog.create(getFragmentManager())
                    .withMessage(R.string.delete_alert_message)
                    .withPositiveButton(R.string.delete_alert_ok)
                    .withNegativeButton(android.R.string.cancel)
                    .withRequestId(DELETE_CONFIRM_ACTION)
                    .show();
            return false;
        } else {
            final int resultCode = state.getBundle("on_dialog_result").getInt("result_code", -1);
            if (resultCode == AlertDialog.ALERT_RESULT_OK) {
                return true;
            }
            throw new AsyncScheduler.AsyncSchedulerException(KEYBOARD_CONFIRM_ACTION, state);
        }
    }


    /**
     * The first call opens HelpActivity for a result under request code HELP_ACTION. The second
     * call acts on the returned Intent's action string, if any. It returns true whether or not a
     * result or action came back, so this sequence never fails.
     */
    private boolean helpAction(@NonNull final Bundle state) throws AsyncScheduler.AsyncSchedulerException {
        if (state.isEmpty()) {
            startActivityForResult(new Intent(getActivity(), HelpActivity.class), HELP_ACTION);
            return false;
        } else {
            // Missing result data, an empty action or an unknown action all finish the sequence
            // without doing anything.
            final Bundle result = state.getBundle("on_activity_result");
            if (result != null) {
                result.getInt("result_code", Activity.RESULT_CANCELED);

                final Intent data = result.getParcelable("result_data");
                if (data != null) {
                    final String s = data.getAction();
                    if (!TextUtils.isEmpty(s)) {
                        switch (s) {
                            case "selfie":
                                ((MainActivity) getActivity()).openSveta();
                                break;
                            case "sharing":
                                // Passing false turns single-shot off, so the tour replays here
                                // even after the automatic one has been seen.
                                showCases(getView(), false);
                                break;
                            case "keyboard":
                                onKeyboardConfirmCompleted(null);
                                break;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Acts only on the first child whose selected state is set. That state is not the radio
     * checked state. The child's tag is used as a File, and a same-named ".ser" file is removed
     * with it; for example "/x/abc.png" becomes "/x/abc.ser". Every "png" in the path is replaced.
     */
    private void onDeleteConfirmCompleted(final Bundle state) {
        final ViewGroup stylesGroup = (ViewGroup) getView().findViewById(R.id.collections_styles_group);
        for (int i = 0; i < stylesGroup.getChildCount(); i++) {
            final View selected = stylesGroup.getChildAt(i);
            if (!selected.isSelected()) {
                continue;
            }
            final File tag = (File) selected.getTag();
            tag.delete();
            new File(tag.getAbsolutePath().replace("png", "ser")).delete();
            stylesGroup.removeView(selected);
            // After the removal, the first remaining child is clicked so that something stays
            // chosen. With no children left, the click falls back to the back action, which
            // finishes the activity.
            final View child = stylesGroup.getChildAt(0);
            if (child != null) {
                child.performClick();
            } else {
                onClickWidget(R.id.action_back);
            }
            break;
        }
    }

    /**
     * Only logs the bundle. helpAction has already acted on the help result.
     */
    private void onHelpSelected(final Bundle bundle) {
        Log.d(TAG, "onHelpSelected() called with: " + "state = [" + bundle + "]");
        Utils.logBnd(TAG, true, bundle);
    }

    private void onKeyboardConfirmFailed(final Bundle bundle) {
        Log.d(TAG, "onKeyboardConfirmFailed() called with: " + "state = [" + bundle + "]");
    }

    @Override
    protected void onCreate(final Bundle arguments, final Bundle state) {
        super.onCreate(arguments, state);

        // The anonymous subclass adds "restore_flag" in its initializer, so one receiver hears
        // both actions. onDestroy unregisters it.
        final IntentFilter intentFilter = new IntentFilter("style_ready") {
            {
                addAction("restore_flag");
            }
        };
        getContext().registerReceiver(mReceiver, intentFilter);
        try {
            // If the asset cannot be read, mMask stays null and every HideLogoTransform below is
            // built with null.
            mMask = BitmapFactory.decodeStream(getContext().getAssets().open("logo_mask.png"));
        } catch (final IOException e) {
        }

        // state must be non-null here. A missing key keeps the field's current value, which is
        // true on a fresh fragment.
        mIsInitialStart = state.getBoolean(STATE_IS_INITIAL_START, mIsInitialStart);

        // Read once per creation. onDestroy stores this value plus one.
        mSetKeyboardDlgCount = getContext().getSharedPreferences(KEYBOARD_SP_NAME, Context.MODE_PRIVATE).getInt(KEY_VIEWS_COUNT, 0);


        final String key = arguments.getString("key");
        final String currentProfile = PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null);
        // An explicit key, or no current profile, opens the preview, unless one was restored with
        // this fragment. The initial-start work is then skipped, so onStart does not run the
        // keyboard check.
        if ((!TextUtils.isEmpty(key) || TextUtils.isEmpty(currentProfile)) && getFragmentManager().findFragmentByTag("fragment_preview") == null) {
            mIsInitialStart = false;

            final Bundle previewArguments = new Bundle();

            // key may be null here when the branch was taken because no profile is current.
            previewArguments.putString("key", key);
            Fragment preview = new PreviewFragment().withArguments(previewArguments);
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.content_container, preview, "fragment_preview").addToBackStack(null).commit();
        }
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Cached for invalidateProfile's inflates and cleared in onDetach, so a rebuild needs the
        // fragment attached.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onDetach() {
        mLayoutInflater = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // commit() writes synchronously, so the count is on disk before the context goes away.
        getContext().getSharedPreferences(KEYBOARD_SP_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_VIEWS_COUNT, mSetKeyboardDlgCount + 1).commit();

        try {
            getContext().unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            // not registered
        }
        super.onDestroy();
    }

    @Override
    protected final void onSaveState(final Bundle state) {
        // Saving state also writes the in-memory profile to disk, so changes made by worker
        // threads are kept.
        state.putBoolean(STATE_IS_INITIAL_START, mIsInitialStart);
        saveProfile();
        super.onSaveState(state);
    }

    /**
     * Writes mProfile to "<id>.ser" in the app files directory with Java serialization, replacing
     * the old content. createNewFile does nothing when the file already exists. With no profile
     * loaded nothing is written. IO errors, including a non-serializable field, are logged and
     * dropped.
     */
    private void saveProfile() {
        if (mProfile != null) {
            try {
                final File file = new File(getContext().getFilesDir(), mProfile.mId + ".ser");
                file.createNewFile();
                final ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
                objectOutputStream.writeObject(mProfile);
                objectOutputStream.flush();
                objectOutputStream.close();
            } catch (final IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void onDestroyWidgets() {
        // From here until onCreateWidgets runs again, mStylesGroup is null, so nothing may rebuild
        // or touch the style row in that window.
        mStylesGroup.setOnCheckedChangeListener(null);
        mStylesGroup = null;
        if (mShowcaseView != null) {
            mShowcaseView.hide();
        }
        super.onDestroyWidgets();
    }

    @Override
    public final void onStart() {
        // The initial-start work runs only on the first onStart. The cleared flag is then kept in
        // saved state.
        if (mIsInitialStart) {
            onInitialized();
            mIsInitialStart = false;
        }
        super.onStart();
    }

    private void onInitialized() {
        checkKeyboardEnabled();
    }

    private void checkKeyboardEnabled() {
        final SharedPreferences prefs = PreferencesManager.getDefaultSharedPreferences(getContext());
        // The count is read before it is raised. The keyboard check fires on the fifth call (c ==
        // 4) and the rating on the eleventh (c == 10). The count only grows, so each fires at most
        // once per install. The end of a tour also calls this method and so advances the count.
        int c = prefs.getInt(COUNT_OF_ENTERS, 0);
        switch (c) {
            case 4:
                if (!isEnabledInputMethod(getContext())) {
                    startSequence(KEYBOARD_CONFIRM_SEQUENCE, null);
                }
                break;
            case 10:
                onClickRateWithCheck();
                break;
        }

        prefs.edit().putInt(COUNT_OF_ENTERS, c + 1).apply();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_collections_gallery;
    }

    @Override
    protected final void onCreateWidgets(final View view, final View.OnClickListener listener) {
        super.onCreateWidgets(view, listener);

        // The back arrow is shown only while MainActivity is in picking mode. A tap finishes the
        // host activity directly.
        final AppCompatImageButton appCompatImageButton = (AppCompatImageButton) view.findViewById(R.id.collections_back);
        appCompatImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        appCompatImageButton.setVisibility(((MainActivity) getActivity()).isPicking() ? View.VISIBLE : View.GONE);
        mProgressContainer = (FrameLayout) view.findViewById(R.id.collections_progress_container);

        mStylesGroup = (RadioGroup) view.findViewById(R.id.collections_styles_group);
        mStylesGroup.setOnCheckedChangeListener(mCallback);

        final Handler handler = new Handler();

        // Clicks on these ids go to the listener handed in by the base class. onClickWidget below
        // switches on the same ids.
        view.findViewById(R.id.action_fb).setOnClickListener(listener);
        view.findViewById(R.id.action_share_site).setOnClickListener(listener);
        view.findViewById(R.id.action_rate_app).setOnClickListener(listener);
        view.findViewById(R.id.action_show_help).setOnClickListener(listener);
        final View currentProfileButton = view.findViewById(R.id.collections_curr_prof_btn);
        currentProfileButton.setOnClickListener(listener);

        final ImageButton fbBtn = (ImageButton) view.findViewById(R.id.action_fb);

        view.findViewById(R.id.remove_collection).setOnClickListener(listener);
        view.findViewById(R.id.action_back).setOnClickListener(listener);

        // Views 00 to 17 match the "00.gif" to "17.gif" files that bindViews assigns, and each
        // view's tag becomes its share link.
        view.findViewById(R.id.imageView00).setOnClickListener(listener);
        view.findViewById(R.id.imageView01).setOnClickListener(listener);
        view.findViewById(R.id.imageView02).setOnClickListener(listener);
        view.findViewById(R.id.imageView03).setOnClickListener(listener);
        view.findViewById(R.id.imageView04).setOnClickListener(listener);
        view.findViewById(R.id.imageView05).setOnClickListener(listener);
        view.findViewById(R.id.imageView06).setOnClickListener(listener);
        view.findViewById(R.id.imageView07).setOnClickListener(listener);
        view.findViewById(R.id.imageView08).setOnClickListener(listener);
        view.findViewById(R.id.imageView09).setOnClickListener(listener);
        view.findViewById(R.id.imageView10).setOnClickListener(listener);
        view.findViewById(R.id.imageView11).setOnClickListener(listener);
        view.findViewById(R.id.imageView12).setOnClickListener(listener);
        view.findViewById(R.id.imageView13).setOnClickListener(listener);
        view.findViewById(R.id.imageView14).setOnClickListener(listener);
        view.findViewById(R.id.imageView15).setOnClickListener(listener);
        view.findViewById(R.id.imageView16).setOnClickListener(listener);
        view.findViewById(R.id.imageView17).setOnClickListener(listener);


        if (mIsInitialStart) {
            // Posted to this thread's looper so the rebuild runs after this method returns, once
            // getView() returns the new layout. It is skipped on recreation with the flag already
            // false.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    invalidateProfile();
                }
            });
        }
    }

    public void onProfileChanged(@NonNull final String id) {
        // commit() stores the new id synchronously. saveProfile then writes the old profile under
        // its own id, and invalidateProfile sees a different id and loads the new one.
        PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putString("current_profile", id).commit();

        saveProfile();

        invalidateProfile();
    }

    /**
     * The profile currently shown. Worker threads started here (recheck, update, doUpdate) change
     * it in place while the UI thread reads it.
     */
    private Profile mProfile = null;
    /**
     * The style id of the checked button. null makes the next rebuild check the first visible
     * style.
     */
    private String mStyleId = null;
    /**
     * Decoded once in onCreate and shared by every HideLogoTransform in the row and the grid.
     */
    private Bitmap mMask = null;

    private void invalidateProfile() {
        // The rebuild goes ahead only if the files directory holds at least one "_00.gif" whose
        // name contains the current profile id. Otherwise the row is left as it was. The filter
        // reads "current_profile" for each file, so that id must be set.
        final File[] files = getContext().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.contains(PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null)) && filename.contains("_00.gif");
            }
        });
        if (files != null && files.length != 0) {
            Arrays.sort(files);
            final Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // The switch has only a default branch, so every screen density takes the same path.
            switch (metrics.densityDpi) {
                default:
                    mHidden = PreferencesManager.getDefaultSharedPreferences(getContext()).getStringSet("hidden", new HashSet<String>());

                    // Read from disk only for another profile, the one left being saved first:
                    // the downloads under way write to the profile in memory.
                    if (mProfile == null || !mProfile.mId.equals(PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null))) {
                        saveProfile();
                        mProfile = CollectionsGalleryFragment.load(getContext().getFilesDir(), PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null));
                        mStyleId = null;
                    }

                    final int ls = PreferencesManager.getDefaultSharedPreferences(getContext()).getInt("ls", -1);
                    PreferencesManager.getDefaultSharedPreferences(getContext()).edit().remove("ls");

                    ((HorizontalScrollView) mStylesGroup.getParent()).scrollTo(0, 0);

                    // The first pass clears the whole group, so the group is empty after the loop
                    // whatever its starting size.
                    for (int i = 0; i < mStylesGroup.getChildCount(); i++) {
                        mStylesGroup.removeAllViews();
                    }

                    boolean progress = false;

                    // With no styles array the row stays empty: no "coming soon" entry is added,
                    // no photo is loaded and no tour is started.
                    if (mProfile.mStyles != null) {
                        for (int i = 0; i < mProfile.mStyles.length; i++) {
                            // The style id is the text before the first hyphen, for example
                            // "s12-v3" gives "s12". The hidden check, the tag and the file names
                            // all use this id.
                            final String s = mProfile.mStyles[i].split("-")[0];
                            if (mHidden.contains(s)) {
                                continue;
                            }
                            // With attachToRoot true, inflate returns the group itself, so the new
                            // button is taken as the group's last child.
                            mLayoutInflater.inflate(R.layout.item_first_style, mStylesGroup, true);
                            final RadioButton styleButton = (RadioButton) mStylesGroup.getChildAt(mStylesGroup.getChildCount() - 1);

                            // The tag carries the style id for onCheckedChanged, unhide and
                            // invalidateSelectedStyle, which find the button again by
                            // findViewWithTag.
                            styleButton.setTag(s);
                            // A style id without a title only logs, and the button keeps the text
                            // from its layout.
                            try {
                                styleButton.setText(mProfile.getTitleByStyle(s));
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.w(TAG, e);
                            }
                            styleButton.setGravity(Gravity.CENTER);

                            // The thumbnail is frame file 00 of the style, for example
                            // "p1_s12_00.gif" for profile "p1" and style "s12".
                            final File file = new File(getContext().getFilesDir(), mProfile.mId + "_" + s + "_00.gif");
                            GifDrawableBuilder builder = new GifDrawableBuilder().from(file);
                            builder.threadPoolSize(2).sampleSize(1);
                            Drawable gifDrawable = null;
                            try {
                                gifDrawable = builder.build();
                            } catch (IOException e) {
                                Log.w(TAG, e);
                            }
                            int size = resources.getDimensionPixelSize(R.dimen.style_size_gif);
                            int padding = resources.getDimensionPixelSize(R.dimen.style_size_pad);

                            // setCompoundDrawables draws with the bounds already set, so both
                            // layers are sized here. With a size of 96 and padding of 8, the white
                            // layer spans 112×96 and the GIF sits inset 8 px on each side.
                            if (gifDrawable != null) {
                                ((GifDrawable) gifDrawable).setTransform(new HideLogoTransform(mMask));
                                gifDrawable.setBounds(0, 0, size, size);

                                final ColorDrawable cd = new ColorDrawable(Color.WHITE);

                                final LayerDrawable ld = new LayerDrawable(new Drawable[]{cd, new InsetDrawable(gifDrawable, padding, 0, padding, 0)});
                                ld.setBounds(0, 0, size + (2 * padding), size);

                                styleButton.setCompoundDrawables(null, ld, null, null);
                            } else {
                                GifDrawableBuilder progressBuilder = new GifDrawableBuilder().from(getContext().getAssets(), "progress.gif");
                                progressBuilder.threadPoolSize(2).sampleSize(1);
                                try {
                                    gifDrawable = progressBuilder.build();
                                    gifDrawable.setBounds(0, 0, size, size);
                                } catch (IOException e) {
                                    Log.w(TAG, e);
                                }

                                styleButton.setCompoundDrawables(null, gifDrawable, null, null);
                                progress = true;
                            }
                            // The chosen style (at first the first one) is checked 100 ms later
                            // rather than at once, after the new button has been added to the group.
                            if (mStyleId == null ? i == 0 : s.equals(mStyleId)) {
                                styleButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "run: " + styleButton.getId());
                                        mStylesGroup.check(styleButton.getId());
                                    }
                                }, 100);
                            }
                        }
                        // Starts at most one background recheck per rebuild. The flag is set
                        // inside the new thread and only a "restore_flag" broadcast clears it, so
                        // later rebuilds will not start another recheck until then.
                        if (progress && !nowUpdating) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    nowUpdating = true;
                                    mProfile.recheck(getContext().getFilesDir(), getContext());
                                }
                            }).start();
                        }
                        // The "coming soon" entry is always the row's last child. When every style
                        // is hidden it is also child 0, which the tour then points at.
                        mLayoutInflater.inflate(R.layout.item_comming_soon, mStylesGroup, true);
                        mStylesGroup.getChildAt(mStylesGroup.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                AlertDialog.create(getFragmentManager())
                                        .withTitle(R.string.app_name)
                                        .withMessage(R.string.comming_soon_msg)
                                        .withPositiveButton(android.R.string.ok)
                                        .show();
                                Log.d(TAG, PreferencesManager.getDefaultSharedPreferences(getContext()).getString("gcm_token", "no_token"));
                            }
                        });

                        // The profile photo "<id>.jpg" is loaded only when it exists. Otherwise
                        // the profile button keeps whatever image it showed before.
                        final File photoFile = new File(getContext().getFilesDir(), mProfile.mId + ".jpg");
                        if (photoFile.exists()) {
                            Glide.with(this)
                                    .load(Uri.fromFile(photoFile).toString())
                                    .asBitmap()
                                    .centerCrop()
                                    .into(new BitmapImageViewTarget((ImageView) getView().findViewById(R.id.collections_curr_prof_btn)) {
                                        @Override
                                        protected void setResource(Bitmap resource) {
                                            // The bitmap is replaced with a circular drawable of
                                            // the same image, so the button shows a round avatar.
                                            RoundedBitmapDrawable circularBitmapDrawable =
                                                    RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                            circularBitmapDrawable.setCircular(true);
                                            ((ImageView) getView().findViewById(R.id.collections_curr_prof_btn)).setImageDrawable(circularBitmapDrawable);
                                        }
                                    });
                        }

                        // Every rebuild comes here: a tour already showing is not started again.
                        if (mShowcaseView == null) {
                            showCases(getView(), true);
                        }
                    }
            }
        }
    }

    /**
     * Uses the system display density and truncates toward zero. For example, 10 dp at density 2.0
     * gives 20, and 3 dp at density 1.5 gives 4, from 4.5.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads "<profileId>.ser" from dir. A missing file, an unreadable stream or an unknown class
     * is logged and gives null, so callers must handle null.
     */
    public static Profile load(File dir, String profileId) {
        Profile profile = null;
        try {
            final ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(new File(dir, profileId + ".ser")));
            profile = (Profile) objectInputStream.readObject();
            objectInputStream.close();
        } catch (IOException | ClassNotFoundException ex) {
            Log.w(TAG, ex);
        }
        return profile;
    }

    /**
     * Builds a two-step tour with all touches blocked. The first finger-up moves the highlight
     * from the first style button to grid view 05. The second hides the tour, clears mShowcaseView
     * and runs checkKeyboardEnabled. The step counter restarts on each call.
     */
    private void showCases(final View view, boolean singleShot) {
        Log.d(TAG, "showCases: " + ((ViewGroup) view.findViewById(R.id.collections_styles_group)).getChildAt(0) + " " + view.findViewById(R.id.imageView05));
        mShowCaseCount = 0;
        final ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(((ViewGroup) view.findViewById(R.id.collections_styles_group)).getChildAt(0)))
                .setStyle(R.style.CustomShowcaseTheme3)
                .setContentTitle(R.string.showcase_switch_collections)
                .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewTouchBlocked(final MotionEvent motionEvent) {
                        super.onShowcaseViewTouchBlocked(motionEvent);
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            switch (mShowCaseCount) {
                                case 0:
                                    mShowcaseView.setShowcase(new ViewTarget(view.findViewById(R.id.imageView05)), true);
                                    mShowcaseView.setContentTitle(getString(R.string.showcase_share_emotion));
                                    break;
                                default:
                                    if (mShowcaseView != null) {
                                        mShowcaseView.hide();
                                    }
                                    mShowcaseView = null;

                                    checkKeyboardEnabled();

                                    break;
                            }
                            mShowCaseCount++;
                        }
                    }
                })
                .blockAllTouches();
        // With singleShot, the library shows a tour with this id only once on the device. The
        // automatic call from invalidateProfile therefore stops after the first time, while
        // helpAction passes false to replay it.
        if (singleShot) {
            builder.singleShot(2131689676);
        }
        mShowcaseView = builder.build();
        // With the button hidden, only taps on the blocked overlay move the tour on.
        mShowcaseView.hideButton();
    }

    public void openCamera() {
    }

    @Override
    protected final void onClickWidget(final int viewId) {
        switch (viewId) {
            case R.id.imageView00:
            case R.id.imageView01:
            case R.id.imageView02:
            case R.id.imageView03:
            case R.id.imageView04:
            case R.id.imageView05:
            case R.id.imageView06:
            case R.id.imageView07:
            case R.id.imageView08:
            case R.id.imageView09:
            case R.id.imageView10:
            case R.id.imageView11:
            case R.id.imageView12:
            case R.id.imageView13:
            case R.id.imageView14:
            case R.id.imageView15:
            case R.id.imageView16:
            case R.id.imageView17:
                final View collectionsFragmentRootView = getView();
                final ImageView imageView = (ImageView) collectionsFragmentRootView.findViewById(viewId);
                // The tag is the GIF file name that setupView stored, for example "p1_s12_05.gif",
                // and it is passed on as the share link.
                final String link = (String) imageView.getTag();

                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }

                // In picking mode the GIF goes straight back to the Messenger caller as a GIF copy
                // served through FileProvider. If that copy fails, getShareUri returns null and
                // the builder gets a null Uri.
                if (activity.isPicking()) {
                    ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(
                            getShareUri(getContext(), link, true, false),
                            getContentType(true)).build();
                    MessengerUtils.finishShareToMessenger(getActivity(), shareToMessengerParams);
                    Constants.Analytics.logFbSpecial(getApplication(), "ShareFromFb", "success");
                    break;
                }

                // Outside picking mode the host activity decides where the GIF goes, and may call
                // onShareClicked back with a target package.
                activity.onShareRequested(link);
                break;
            case R.id.action_back:
                getActivity().finish();
                break;
            case R.id.remove_collection:
                openOptions();
                break;
            case R.id.action_share_site:
                onClickShare();
                break;
            case R.id.action_fb:
                Constants.Analytics.logSocial(getApplication(), "FbLike", null);
                // The Uri from getFacebookPageURL is a deep link when the Facebook app is
                // installed and a web address otherwise.
                final Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse(getFacebookPageURL(getContext())));
                startActivity(facebookIntent);
                break;
            case R.id.action_rate_app:
                onClickRate();
                break;
            case R.id.action_show_help:
                onClickHelp();
                break;
            case R.id.collections_curr_prof_btn:
                openOptions();
                break;
        }
        super.onClickWidget(viewId);
    }

    public void unhide(final String styleId) {
        // Waits 200 ms, then toggles the button whose tag equals the given style id (there are no
        // buttons before an avatar is made).
        mStylesGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                final RadioButton button = (RadioButton) mStylesGroup.findViewWithTag(styleId);
                if (button != null) {
                    // RadioButton.toggle only checks and never unchecks. It therefore checks the
                    // matching style, and the group listener then routes it to setStyle.
                    button.toggle();
                }
            }
        }, 200);
    }

    /**
     * Adds the options screen over the content container on the back stack and passes this
     * fragment's tag under "args_parent_fragment".
     */
    private void openOptions() {
        final Bundle bundle = new Bundle();
        bundle.putString("args_parent_fragment", getTag());
        Fragment preview = new ProfileOptionsFragment().withArguments(bundle);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.content_container, preview, "ProfileOptionsFragment").addToBackStack(null).commit();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (mProfile != null) {
                final String action = intent.getAction();
                // Broadcasts are ignored until a profile is loaded. Both actions rebuild the
                // gallery. "restore_flag" then allows the next missing thumbnail to start a new
                // recheck (not this rebuild's: offline that would retry without end).
                invalidateProfile();
                if ("restore_flag".equals(action))
                    nowUpdating = false;
            }
        }
    };

    /**
     * Shares the stored GIF named by link with activity cls of package pkg. Depending on the
     * package it sends the GIF, a JPEG still or an MP4 built with FFmpeg. Calls made while the
     * widgets are gone are ignored.
     */
    public final void onShareClicked(final String pkg, final String cls, final String link) {
        if (!isWidgetsAvailable()) {
            return;
        }

        // Logged once per install. The "fb_logged" flag stops later shares from logging the event
        // again.
        if (getActivity() != null && !PreferencesManager.getDefaultSharedPreferences(getContext()).contains("fb_logged")) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());

            Bundle params = new Bundle();
            params.putString("fb_num_items", "1");
            params.putString("fb_content_type", "product");
            params.putString("fb_content_id", "share");
            params.putString("fb_currency", "USD");
            logger.logEvent("fb_mobile_add_to_cart", 1.0, params);


            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("fb_logged", true).apply();
        }

        // sh_count goes 0 → 1 on the first share. The second share sees 1, shows the rating dialog
        // unless the app is rated, and stores 2. Later shares count on from 3, so the dialog can
        // appear only on the second share.
        if(PreferencesManager.getDefaultSharedPreferences(getContext()).getInt("sh_count", 0) == 1) {
            onClickRateWithCheck();
            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putInt("sh_count", 2).apply();
        }else{
            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putInt("sh_count", PreferencesManager.getDefaultSharedPreferences(getContext()).getInt("sh_count", 0) + 1).apply();
        }

        // The switch sets three flags per target package. The Messenger package keeps the GIF
        // defaults. Two packages, the Facebook app among them, take the video path. One more takes
        // video as well as the JPEG and external flags, which the video path never reads. Three
        // others share the GIF from external storage as a file Uri. Any other package keeps the
        // defaults: an internal GIF through FileProvider.
        boolean compress = true;
        boolean video = false;
        boolean shouldExternal = false;
        switch (pkg) {
            case "com.facebook.orca":
                compress = true;
                shouldExternal = false;
                break;
            case "com.facebook.katana":
                video = true;
                break;
            case "com.instagram.android":
                video = true;
                break;
            case "com.vkontakte.android":
                compress = false;
                shouldExternal = true;
                video = true;
                break;
            case "com.whatsapp":
                compress = true;
                shouldExternal = true;
                break;
            case "com.viber.voip":
                compress = true;
                shouldExternal = true;
                break;
            case "com.tencent.mm":
                compress = true;
                shouldExternal = true;
                break;
        }
        if(video) {
            final ProgressDialog dialog = ProgressDialog.show(getContext(), "", "Processing. Please wait...", true);
            dialog.show();

            // FFmpeg writes to a fixed file in the public Movies directory, and the previous
            // output is deleted first so no old video is sent.
            final File dist = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "output.mp4");
            dist.delete();
                    try {
                        final File src = new File(getContext().getFilesDir(), link);
                        GifOptions options = new GifOptions();
                        options.setInIsOpaque(true);
                        options.setInSampleSize(1);
                        long copies = -1;

                        final InputSource.FileSource fileSource = new InputSource.FileSource(src);
                        try {
                            final GifDecoder gifDecoder = new GifDecoder(fileSource, options);
                            // Sets how many copies of the GIF are joined into the video. The
                            // duration in seconds is capped at 3 and floored, then subtracted from
                            // 4. For example, 0.8 s gives 4 copies, 1.5 s gives 3, 2.5 s gives 2,
                            // and 3 s or more gives 1. If the decoder fails to open the file,
                            // copies stays -1, no video is built and the dialog is hidden.
                            copies = Math.round(4 - Math.floor(Math.min(3, gifDecoder.getDuration() / 1000f)));
                            Log.d(TAG, "SDuration: " + copies + " " + gifDecoder.getDuration());
                        } catch (IOException e) {
                            Log.w(TAG, e);
                        }

                        if(copies != -1) {
                            // For copies = 3 the input becomes "concat:<path>|<path>|<path>"; a
                            // single copy uses the plain path. The GIF is read once per copy, so
                            // short clips loop to a longer video.
                            final StringBuilder  s = new StringBuilder("-f gif -i ");
                            if(copies > 1) {
                                s.append("concat:");
                            }
                            for (int i = 0; i < copies; i++) {
                                if(i > 0) {
                                    s.append("|");
                                }
                                s.append(src.getAbsoluteFile());
                            }
                            s.append(" -c:v libx264 -preset veryslow -crf 18 -profile:v baseline -level 3.0 -movflags +faststart -pix_fmt yuv420p -filter:v scale=640:640 -r 8 -an ");
                            s.append(dist.getAbsolutePath());
                            Log.d(TAG, "onShareClicked: " + dist.getAbsolutePath());
                            final String cmd = s.toString();
                            Log.e(TAG, "onShareClicked: " + cmd);
                            // The command is split on single spaces into arguments, so the source
                            // and output paths must not contain spaces.
                            final String[] split = cmd.split(" ");
                                getApplication().mFfmpeg.execute(split, new FFmpegExecuteResponseHandler() {
                                    @Override
                                    public void onSuccess(final String s) {
                                        dialog.hide();
                                        Log.d(TAG, "onSuccess() called with: " + "message = [" + s + "]");

                                        // On success the video moves into files/share/sticker.mp4,
                                        // replacing the last one, so the FileProvider Uri below
                                        // can point at it. If the move fails it is only logged.
                                        final File share = new File(getContext().getFilesDir(), "share");
                                        final File shareFile = new File(share, "sticker.mp4");
                                        try {
                                            shareFile.delete();
                                            org.apache.commons.io.FileUtils.moveFile(dist, shareFile);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The Uri is granted for reading both on the Intent and
                                        // explicitly to pkg, so the target app can open the
                                        // private file.
                                        Uri uri = FileProvider.getUriForFile(getContext(), "com.norleria.android.provider", shareFile);
                                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND)
                                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                .setPackage(pkg)
                                                .setClassName(pkg, cls)
                                                .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                                                .setDataAndTypeAndNormalize (uri, "video/mp4");

                                        getContext().grantUriPermission(pkg, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // check if sharing was to Facebook Messenger
                                        if ("com.facebook.orca".equals(pkg)) {
                                            MessengerUtils.shareToMessenger(
                                                    CollectionsGalleryFragment.this.getActivity(),
                                                    MainActivity.REQUEST_CODE_SHARE_TO_MESSENGER,
                                                    ShareToMessengerParams.newBuilder(
                                                            intent.getData(),
                                                            intent.getType())
                                                            .build());
                                        }else if("com.facebook.katana".equals(pkg)) {
                                            final ShareVideo videoContent = new ShareVideo.Builder()
                                                    .setLocalUrl(uri)
                                                    .build();

                                            final ShareContent shareContent = new ShareMediaContent.Builder()
                                                    .addMedium(videoContent)
                                                    .build();
                                            final ShareDialog shareDialog = new ShareDialog(CollectionsGalleryFragment.this.getActivity());
                                            shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
                                        }else {
                                            startActivity(intent);
                                        }
                                        Constants.Analytics.logShareApp (getApplication(), pkg);
                                        // The stats label is the fourth underscore-separated part
                                        // of the link without ".gif". For example "a_b_s12_05.gif"
                                        // gives "05".
                                        Constants.Analytics.logShare(getApplication(), mProfile.getTitleByStyle(mStyleId), link.split("_")[3].replace(".gif", ""));
                                    }

                                    @Override
                                    public void onProgress(final String s) {
                                        Log.d(TAG, "onProgress() called with: " + "message = [" + s + "]");
                                    }

                                    @Override
                                    public void onFailure(final String s) {
                                        dialog.hide();
                                        Log.d(TAG, "onFailure() called with: " + "message = [" + s + "]");
                                    }

                                    @Override
                                    public void onStart() {
                                        Log.d(TAG, "onStart() called");
                                    }

                                    @Override
                                    public void onFinish() {
                                        Log.d(TAG, "onFinish() called");
                                    }
                                });
                        } else {
                            dialog.hide();
                        }
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        e.printStackTrace();
                    }
        } else {


        // getShareUri makes the file. A null Uri means the copy or conversion failed, and then
        // nothing is sent and nothing is logged.
        final Uri uri = getShareUri(getContext(), link, compress, shouldExternal);
        if (uri == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(pkg)
                .setClassName(pkg, cls)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .setDataAndTypeAndNormalize(uri, getContentType(compress));

        getContext().grantUriPermission(pkg, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // check if sharing was to Facebook Messenger
        if ("com.facebook.orca".equals(pkg)) {
            MessengerUtils.shareToMessenger(
                    CollectionsGalleryFragment.this.getActivity(),
                    MainActivity.REQUEST_CODE_SHARE_TO_MESSENGER,
                    ShareToMessengerParams.newBuilder(
                            intent.getData(),
                            intent.getType())
                            .build());
        } else {
            startActivity(intent);
        }
        Constants.Analytics.logShareApp(getApplication(), pkg);
        Constants.Analytics.logShare(getApplication(), mProfile.getTitleByStyle(mStyleId), link.split("_")[3].replace(".gif", ""));
        }
    }

    /**
     * Picks the external or internal prefetch folder from the project's FileUtils, not commons-io,
     * and names the file by the current milliseconds with ".gif" or ".jpg". Two calls within one
     * millisecond would share a name.
     */
    private static File getShareFile(final @NonNull Context context, final boolean compress, final boolean shouldExternal) {
        File prefetch;
        if (shouldExternal) {
            prefetch = FileUtils.getExternalPrefetchCollectionDir(context);
        } else {
            prefetch = FileUtils.getPrefetchCollectionDir(context);
        }
        return new File(prefetch, String.format(Locale.US, SHARE_FILE_FORMAT,
                System.currentTimeMillis(),
                compress ? "gif" : "jpg"));
    }

    /**
     * Same naming with ".mp4", always in the internal prefetch folder, which is created first if
     * missing.
     */
    private static File getVideoFile(final @NonNull Context context) {
        File prefetch = FileUtils.getPrefetchCollectionDir(context);
        if(!prefetch.exists()) {
            prefetch.mkdirs();
        }
        return new File(prefetch, String.format(Locale.US, SHARE_FILE_FORMAT,
                System.currentTimeMillis(),
                "mp4"));
    }
    /**
     * Makes a share copy of the stored GIF named by link and returns a Uri for it, or null on any
     * read or write failure. Internal copies are served through the FileProvider authority, and
     * external ones as a file Uri.
     */
    public static Uri getShareUri(final @NonNull Context context, final @NonNull String link, final boolean compress, final boolean shouldExternal) {
        final File shareFolder = new File(context.getFilesDir(), "share");
        if (!shareFolder.exists()) {
            shareFolder.mkdir();
        }

        final File shareFile = getShareFile(context, compress, shouldExternal);
        // compress true copies the GIF bytes unchanged. Otherwise one frame is decoded and written
        // as a JPEG.
        if (compress) {
            final FileInputStream inputStream;
            try {
                inputStream = context.openFileInput(link);
            } catch (final FileNotFoundException e) {
                return null;
            }
            try {
                org.apache.commons.io.FileUtils.copyToFile(inputStream, shareFile);
            } catch (IOException e) {
                Log.w(TAG, e);
                return null;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            // The GIF is decoded from the files directory by name. This branch does not use the
            // openFileInput stream of the GIF branch.
            GifDrawable gifFromFile = null;
            try {
                gifFromFile = new GifDrawable(new File(context.getFilesDir(), link));
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            if (gifFromFile == null) {
                return null;
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(shareFile);
            } catch (FileNotFoundException e) {
                Log.w(TAG, e);
            }
            if (fileOutputStream == null) {
                return null;
            }
            // Takes the second-to-last frame by zero-based index. For a 10-frame GIF that is frame
            // 8, saved as a JPEG at quality 85.
            final Bitmap bitmap = gifFromFile.seekToFrameAndGet(gifFromFile.getNumberOfFrames() - 2);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
        // File Uris are used only for the external copy. The internal copy must go through
        // FileProvider because other apps cannot read the app's private files by path.
        if (shouldExternal) {
            return Uri.fromFile (shareFile);
        }
        return FileProvider.getUriForFile(context, "com.norleria.android.provider", shareFile);
    }

    /**
     * Matches getShareUri's output: compress true means a GIF copy, false a JPEG still.
     */
    public static String getContentType(boolean compress) {
        return compress ? "image/gif" : "image/jpeg";
    }

    /**
     * getPackageInfo throws NameNotFoundException when the Facebook app is missing, so the plain
     * web address is returned. When it is installed, version codes at or above the threshold get
     * the "facewebmodal" link and lower ones the page-id link.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * Shares the app's web address as plain text through the system chooser, after logging the
     * social event.
     */
    private void onClickShare() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "http://app.example";
        Bundle params = new Bundle();
        Constants.Analytics.logSocial(getApplication(), "SendURL", null);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    /**
     * The "is_rated" flag is read from PermissionsManager's default preferences with the
     * application context. The dialog is shown only while that flag is false or absent.
     */
    private void onClickRateWithCheck() {
        final SharedPreferences preferences = PermissionsManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        final boolean rated = preferences.getBoolean("is_rated", false);
        if (!rated) {
            onClickRate();
        }
    }

    /**
     * RateDialog is a framework DialogFragment, so it is shown with the activity's framework
     * FragmentManager, not the support one this fragment uses.
     */
    private void onClickRate() {
        DialogFragment newFragment = new RateDialog();
        newFragment.show(getActivity().getFragmentManager(), "RatingDialogFragment");
    }

    /**
     * Starts the help sequence with no state, so helpAction first opens the help screen.
     */
    public void onClickHelp() {
        startSequence(HELP_SEQUENCE, null);
    }

    /**
     * Returns true when any enabled input method belongs to this app's package. An empty list
     * gives false.
     */
    public static boolean isEnabledInputMethod(Context context) {
        boolean enabled = false;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> enabledImList = imm.getEnabledInputMethodList();
        for (int i = 0; i < enabledImList.size(); i++) {
            if (TextUtils.equals(enabledImList.get(i).getPackageName(), context.getPackageName())) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    /**
     * Only records a cancelled pick. The base class's onBackPressed is not called.
     */
    @Override
    protected final void onBackPressed() {
        if (getActivity() != null && ((MainActivity) getActivity()).isPicking())
            Constants.Analytics.logFbSpecial(getApplication(), "ShareFromFb", "cancel");
        return;
    }

    /**
     * Events before a profile is loaded, or from another group, are ignored. The checked button's
     * tag is the style id handed to setStyle.
     */
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TAG, "onCheckedChanged: " + checkedId);
        if (mProfile != null && mStylesGroup == group) {
            final View checkedView = findViewById(mStylesGroup, checkedId);
            if (checkedView != null) {
                setStyle((String) checkedView.getTag());
            }
        }
    }

    /**
     * Looks only at direct children and matches by view id. An id of -1, which RadioGroup reports
     * after clearCheck, or an unknown id gives null.
     */
    private static View findViewById(@NonNull ViewGroup collectionsStylesGroup, int checkedId) {
        for (int i = 0; i < collectionsStylesGroup.getChildCount(); i++) {
            final View childAt = collectionsStylesGroup.getChildAt(i);
            if (childAt == null || childAt.getId() != checkedId) {
                continue;
            }
            return childAt;
        }
        return null;
    }

    public void setStyle(@NonNull String styleId) {
        // A rebuild of the buttons checks the chosen style again; it is shown (or being fetched).
        if (styleId.equals(mStyleId)) {
            return;
        }
        mStyleId = styleId;
        invalidateSelectedStyle();
    }

    /**
     * If every file of the style is present, it shows the grid and refreshes the button's
     * thumbnail. Otherwise it shows the progress overlay, blocks touches and fetches the style on
     * a worker thread. Nothing happens without a profile or without live widgets.
     */
    private void invalidateSelectedStyle() {
        if (mProfile == null) {
            return;
        }
        if (!isWidgetsAvailable()) {
            return;
        }
        // This branch also ends a fetch: it cancels the progress runnable, hides the overlay,
        // resets the counter and lifts the touch block set in the other branch.
        if (mProfile.isFullStyle(mStyleId)) {
            Constants.Analytics.logCollectionsSelect(getApplication(), mProfile.getTitleByStyle(mStyleId));
            progr = 0;
            mProgressContainer.removeCallbacks(task);
            mProgressContainer.setVisibility(View.INVISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            bindViews(getView(), mProfile.mId + "_" + mStyleId + "_");

            mStylesGroup.setEnabled(false);
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            switch (metrics.densityDpi) {
                default:
                    final File file = new File(getContext().getFilesDir(), mProfile.mId + "_" + mStyleId + "_00.gif");
                    Log.d(TAG, "invalidateProfile: " + file.getAbsolutePath());
                    GifDrawableBuilder builder = new GifDrawableBuilder().from(file);
                    builder.threadPoolSize(2).sampleSize(1);
                    Drawable gifDrawable = null;
                    try {
                        gifDrawable = builder.build();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                    if (gifDrawable != null) {
                        int size = getResources().getDimensionPixelSize(R.dimen.style_size_gif);
                        int padding = getResources().getDimensionPixelSize(R.dimen.style_size_pad);

                        ((GifDrawable) gifDrawable).setTransform(new HideLogoTransform(mMask));
                        gifDrawable.setBounds(0, 0, size, size);

                        final ColorDrawable cd = new ColorDrawable(Color.WHITE);

                        final LayerDrawable ld = new LayerDrawable(new Drawable[]{cd, new InsetDrawable(gifDrawable, padding, 0, padding, 0)});
                        ld.setBounds(0, 0, size + (2 * padding), size);

                        final RadioButton viewWithTag = (RadioButton) mStylesGroup.findViewWithTag(mStyleId);
                        viewWithTag.setCompoundDrawables(null, ld, null, null);
                    }
                    break;
            }
        } else {
            Constants.Analytics.logCollectionsCreate(getApplication(), mProfile.getTitleByStyle(mStyleId));
            // Each run shows progr, then raises it and posts itself again: every 300 ms up to 60,
            // every 500 ms up to 90, then every 1000 ms. That reaches "100 %" after about 18 + 15
            // + 10 = 43 s. The bar then holds 99 while the text reads 100.
            task = new Runnable() {
                @Override
                public void run() {
                    // The run that finds progr above 99 posts nothing more, so the chain ends on
                    // its own.
                    if (progr > 99) {
                        return;
                    }

                    ((ProgressBar) mProgressContainer.findViewById(R.id.pb)).setMax(100);
                    ((ProgressBar) mProgressContainer.findViewById(R.id.pb)).setProgress(progr++);
                    if (progr > 90)
                        mProgressContainer.postDelayed(task, 1000);
                    else if (progr > 60)
                        mProgressContainer.postDelayed(task, 500);
                    else
                        mProgressContainer.postDelayed(task, 300);
                    ((TextView) mProgressContainer.findViewById(R.id.text2)).setText(progr + " %");
                }
            };
            ((ProgressBar) mProgressContainer.findViewById(R.id.pb)).setProgress(0);
            mProgressContainer.setVisibility(View.VISIBLE);
            task.run();
            // Blocks every touch on the window while the style is generated. The full-style branch
            // above clears the flag again, or the failed update below.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            mStylesGroup.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. On success it re-enters on the UI thread, which
                    // takes the full-style branch when the style is now complete, and then
                    // persists the updated profile. When update returns false the progress goes
                    // and the window takes touches again. Nothing is posted when the fragment has
                    // lost its activity.
                    if (mProfile.update(mStyleId, getContext().getFilesDir(), true)) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    invalidateSelectedStyle();
                                    saveProfile();
                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        final Activity activity = getActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progr = 0;
                                mProgressContainer.removeCallbacks(task);
                                mProgressContainer.setVisibility(View.INVISIBLE);
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * s is "<profileId>_<styleId>_" and each of views 00 to 17 gets the file with its own
     * two-digit suffix, for example "p1_s12_05.gif" for imageView05.
     */
    private void bindViews(View view, String s) {
        setupView((GifImageView) view.findViewById(R.id.imageView00), s + "00.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView01), s + "01.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView02), s + "02.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView03), s + "03.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView04), s + "04.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView05), s + "05.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView06), s + "06.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView07), s + "07.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView08), s + "08.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView09), s + "09.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView10), s + "10.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView11), s + "11.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView12), s + "12.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView13), s + "13.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView14), s + "14.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView15), s + "15.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView16), s + "16.gif");
        setupView((GifImageView) view.findViewById(R.id.imageView17), s + "17.gif");
    }

    /**
     * A missing file hides the view but keeps its old tag and drawable. If an existing file fails
     * to decode, the view is shown with the tag of the new file and the drawable of the old one.
     */
    private void setupView(final GifImageView view, final String s) {
        final File file = new File(getContext().getFilesDir(), s);
        view.setVisibility(file.exists() ? View.VISIBLE : View.GONE);
        if (file.exists()) {
            view.setTag(s);
            try {
                final GifDrawable gifDrawable = new GifDrawable(file);
                gifDrawable.setTransform(new HideLogoTransform(mMask));
                view.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Rebuilds the row at once, then runs doUpdate on a worker thread against the profile that the
     * rebuild loaded, so mProfile must be non-null after the rebuild.
     */
    public void onPreviewCompleted(Bundle result) {
        invalidateProfile();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mProfile.doUpdate(getContext().getFilesDir(), getContext());
            }
        }).start();
    }

    /**
     * Finishes the host only when no profile was ever loaded, because the gallery would then have
     * nothing to show.
     */
    public void onPreviewCanceled() {
        if (mProfile == null) {
            getActivity().finish();
        }
    }

    /**
     * Only a non-null, empty result opens a new preview, with empty arguments and so a null key. A
     * null or non-empty result is ignored.
     */
    public void onOptionsCompleted(Bundle result) {
        if (result != null && result.isEmpty()) {
            Fragment preview = new PreviewFragment().withArguments(new Bundle());
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.content_container, preview, "fragment_preview").addToBackStack(null).commit();
        }
    }

    public void onOptionsCanceled() {

    }

    public void unhideOnly(final String tag) {
        // Writes and rebuilds only when the tag was actually in the hidden set (not read before
        // an avatar is made).
        if (mHidden != null && mHidden.remove(tag)) {
            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putStringSet("hidden", mHidden).apply();
            invalidateProfile();
        }
    }

    /**
     * Holds the fragment through a weak reference, so the listener stored in the RadioGroup does
     * not keep a finished fragment alive. Check events that arrive after the fragment is gone are
     * dropped.
     */
    private static final class Callback implements RadioGroup.OnCheckedChangeListener {

        private final WeakReference<CollectionsGalleryFragment> mFragment;

        Callback(@NonNull final CollectionsGalleryFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            final CollectionsGalleryFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onCheckedChanged(group, checkedId);
            }
        }
    }
}
