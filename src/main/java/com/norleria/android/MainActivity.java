/*
 * Hosts the app's screens in one content container: a collections gallery, a new-style panel
 * layered over it, a how-to screen, a sharing dialog and a camera fragment. On create, it checks
 * the "history" preferences. If they hold entries, it runs a scheduled sequence that opens
 * HistoryActivity and, on an OK result, adds the gallery with the returned key. Otherwise it adds
 * the gallery directly and handles the launch intent. Each handled intent sets pick mode and later
 * shows the new-style fragment, whose back-stack entry id is kept, saved and restored so
 * hideNewStyleFragment can pop back to it.
 */
package com.norleria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.norleria.android.activities.HistoryActivity;
import com.norleria.android.fragments.HowToMakeFragment;
import com.norleria.android.fragments.NewStyleFragment;
import com.norleria.android.fragments.ShareAppsAdapter;
import com.norleria.android.fragments.SharingDialogFragment;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.BaseAppCompatActivity;
import com.galnevik.internal.baseui.BaseFragment;
import com.galnevik.internal.baseui.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MainActivity extends
        BaseAppCompatActivity
        implements HowToMakeFragment.ActivityCallback, NewStyleFragment.ActivityCallback {

    private static final String TAG = "MainActivity";

    public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1423;

    final int CAMERA_ID = 1;

    final boolean FULL_SCREEN = false;

    /**
     * True only while the last handled intent carried ACTION_PICK; changed only through
     * setPickMode.
     */
    private boolean mIsPickMode = false;

    /**
     * Set by onShareRequested and set back to null when onShareClicked dismisses the dialog.
     */
    private SharingDialogFragment mSharingDialogFragment = null;

    private static final String CURRENT_STATE_KEY = "kurstate";
    private static final String CURRENT_STATE_ARGS_KEY = "kurstateargs";

    static {
        // Enables vector drawables from resources through the compat layer; runs once when the
        // class is loaded, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Held from onCreate until onDestroy; the posted runnables check it for null so they do
     * nothing once the activity is gone.
     */
    @Nullable
    private FragmentManager mFragmentManager = null;

    private static final String ORIGINAL_IMAGE_DIRNAME = "photos";
    private static final String ORIGINAL_IMAGE_FILENAME = "original_img.jpg";


    /**
     * While non-null, the fragment is reused rather than added again, and it is saved with the
     * instance state.
     */
    @Nullable
    private NewStyleFragment mNewStyleFragment = null;

    /**
     * The id returned by the commit that added mNewStyleFragment, or NEW_STYLE_NO_BSE when no such
     * entry is stored; hideNewStyleFragment pops back to it inclusively.
     */
    private int mNewStyleBackStackEntryId = NEW_STYLE_NO_BSE;

    private static final int NEW_STYLE_NO_BSE = -1;

    private static final String STATE_BSE_ID_NEW_STYLE =
            "bse_id_new_style";

    private Fragment previewFr = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragmentManager = getSupportFragmentManager();
        // A sharing dialog restored with a recreated activity is found again by its tag.
        mSharingDialogFragment = (SharingDialogFragment) getSupportFragmentManager().findFragmentByTag("SharingDialogFragment");

        FileUtils.getCollectionsDir(getApplicationContext());

        // When any history entry exists, the gallery is added later by onSequenceCompleted, after
        // HistoryActivity returns a key. In that branch the intent is not handled and pick mode is
        // not set. A recreated activity gets its gallery (or the running sequence) restored.
        Map<String, String> history = (Map<String, String>) PreferencesManager.getDefaultSharedPreferences(getApplicationContext(), "history").getAll();
        // An absent or empty preference set counts as no history.
        boolean hasHistory = (history != null && history.size() > 0);
        if (hasHistory) {
            history.keySet().toArray();
            if (savedInstanceState == null) {
                startSequence(GALLERY_SEQ, null);
            }
        } else {
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.content_container, new CollectionsGalleryFragment().withArguments(new Bundle()), "fragment_collectionsgallary")
                        .commit();
            }
            // Pick mode must be set before the first-open check below reads it.
            setPickMode(getIntent());
            // FirstOpen is logged only on a pick launch before the initialized flag was ever
            // written; the next line writes that flag on every launch without history.
            if (mIsPickMode && !PreferencesManager.getDefaultSharedPreferences(getApplicationContext()).contains("initialized")) {
                Constants.Analytics.logFbSpecial((MyApplication) getApplication(), "FirstOpen", null);
            }
            PreferencesManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("initialized", true).apply();
            handleNewIntent(getIntent());
        }
    }

    @Override
    protected final void onDestroy() {
        // Cleared so the delayed runnables from handleNewIntent and showNewStyleFragment skip
        // their work after destroy.
        mFragmentManager = null;

        super.onDestroy();
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Keeps the current value, NEW_STYLE_NO_BSE on a fresh instance, when the key is absent.
        mNewStyleBackStackEntryId = savedInstanceState
                .getInt(STATE_BSE_ID_NEW_STYLE, mNewStyleBackStackEntryId);
        assert mFragmentManager != null;
        // Yields the fragment instance the manager restored under the key written by putFragment,
        // or null when none was saved.
        mNewStyleFragment = (NewStyleFragment) mFragmentManager.getFragment(savedInstanceState,
                "NewStyleFragment");
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        assert mFragmentManager != null;
        if (mNewStyleFragment != null) {
            mFragmentManager
                    .putFragment(outState, "NewStyleFragment", mNewStyleFragment);
        }
        outState.putInt(STATE_BSE_ID_NEW_STYLE, mNewStyleBackStackEntryId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the how-to screen over the current content as a back-stack entry, so Back removes it;
     * allowing state loss lets the commit go through even after state was saved.
     */
    public void openSveta() {
        Fragment newFragment = new HowToMakeFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_container, newFragment, "HowToMakeFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Sequence and action ids paired in initSequences; GALLERY_SEQ is started from onCreate when
     * history exists, and handleAction serves GALLERY_ACT.
     */
    private static final int GALLERY_SEQ = 101;
    private static final int GALLERY_ACT = 102;

    /**
     * Empty: back-stack changes need no handling in this activity.
     */
    @Override
    protected final void onBackStackChanged(@Nullable BaseFragment topFragment,
                                            @Nullable String topFragmentTag) {}

    /**
     * Does nothing unless extras carry a non-empty style_id. Otherwise it either swaps the
     * arguments of the existing new-style fragment or adds a new one in a back-stack transaction.
     */
    private void showNewStyleFragment(final Bundle extras) {
        if (extras != null) {
            String styleId = extras.getString("style_id");
            if (!TextUtils.isEmpty(styleId)) {
                assert mFragmentManager != null;

                final FragmentTransaction ft = mFragmentManager.beginTransaction().addToBackStack(null);
                if (mNewStyleFragment == null) {
                    NewStyleFragment fragment = new NewStyleFragment();
                    fragment.withArguments(extras);

                    ft.add(R.id.content_container, fragment, "NewStyleFragment");
                    mNewStyleFragment = fragment;
                } else {
                    mNewStyleFragment.setArguments(extras);
                }

                // When the fragment is reused, the transaction holds no operations. In that case
                // the stored id of the entry that added it is kept. commit() returns a back stack
                // id only because addToBackStack was set.
                if (!ft.isEmpty()) {
                    mNewStyleBackStackEntryId = ft.commit();
                }

                // Posted so it runs after the asynchronous commit. The gallery fragment is not there
                // yet in the history branch, nor after destroy.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CollectionsGalleryFragment gallery = mFragmentManager == null ? null
                                : (CollectionsGalleryFragment) mFragmentManager.findFragmentByTag("fragment_collectionsgallary");
                        if (gallery != null) {
                            gallery.unhideOnly(mNewStyleFragment.mStyleId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Pops every entry down to and including the one that added the new-style fragment. It then
     * resets both references, so the next show adds a fresh fragment, and asks the gallery to
     * unhide styleId.
     */
    public void hideNewStyleFragment(String styleId) {
        assert mFragmentManager != null;
        mFragmentManager.popBackStack(mNewStyleBackStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mNewStyleFragment = null;
        mNewStyleBackStackEntryId = NEW_STYLE_NO_BSE;

        CollectionsGalleryFragment frag = (CollectionsGalleryFragment)
                mFragmentManager.findFragmentByTag("fragment_collectionsgallary");

        if (frag != null) {
            frag.unhide(styleId);
        }
    }

    /**
     * Forgets the fragment and its entry id without popping anything, so the next
     * showNewStyleFragment adds a new fragment.
     */
    public final void cleanRefs() {
        mNewStyleFragment = null;
        mNewStyleBackStackEntryId = NEW_STYLE_NO_BSE;
    }

    @Override
    protected void onSequenceCompleted(int requestCode, Bundle state) {
        super.onSequenceCompleted(requestCode, state);
        Bundle args = new Bundle();
        String key = state.getString("result", null);
        args.putString("key", key);

        CollectionsGalleryFragment fr = new CollectionsGalleryFragment();
        fr.withArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.content_container, fr, "fragment_collectionsgallary")
                .commit();
    }

    /**
     * Clears every preferences file listed in the app's shared_prefs directory, then deletes those
     * files. A file name becomes a preference name by dropping ".xml", so prefs.xml is opened as
     * prefs.
     */
    public static void clearSharedPreferences(Context ctx){
        File dir = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");

        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            // commit writes synchronously, unlike apply.
            ctx.getSharedPreferences(children[i].replace(".xml",""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Give the cleared preferences time to be written before deleting the files
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) { }

        for (int i = 0; i < children.length; i++) {
            new File(dir, children[i]).delete();
        }
    }

    /**
     * The \A delimiter matches only at the start of input, so the single token is the whole
     * stream; an empty stream gives "". The stream is closed here, and a close failure is only
     * printed.
     */
    static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        String res = s.hasNext() ? s.next() : "";
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    protected void initSequences(AsyncScheduler.Builder builder) {
        // Registers GALLERY_SEQ with its single action GALLERY_ACT before deferring to the base
        // implementation.
        builder.withSequence(GALLERY_SEQ, GALLERY_ACT);
        super.initSequences(builder);
    }

    /**
     * With an empty state, it launches HistoryActivity using the sequence's request code. Once the
     * state holds on_activity_result, a code other than RESULT_OK aborts the action with an
     * exception, and an OK code stores the returned intent's action under result for
     * onSequenceCompleted. Any other state goes to the base class.
     */
    @Override
    protected boolean handleAction(int requestCode, int actionId, Bundle state)
            throws AsyncScheduler.AsyncSchedulerException {
        boolean res = false;
        if (state.isEmpty()) {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivityForResult(intent, requestCode);
        } else {
            if (state.containsKey("on_activity_result")) {
                final Bundle result = state.getBundle("on_activity_result");
                if (result
                        .getInt("result_code", Activity.RESULT_CANCELED)
                        != Activity.RESULT_OK) {
                    throw new AsyncScheduler.AsyncSchedulerException(actionId, state);
                }
                final Intent data = result.getParcelable("result_data");
                // For example, a returned intent with action "abc" leaves result = "abc"; no
                // intent leaves null.
                state.putString("result", data != null ? data.getAction() : null);
                res = true;
            } else {
                res = super.handleAction(requestCode, actionId, state);
            }
        }
        return res;
    }

    /**
     * Pick mode is on only when the intent's action equals ACTION_PICK; a null intent or any other
     * action turns it off. onPickModeChanged runs only on an actual change.
     */
    private void setPickMode(final Intent intent) {
        boolean oldValue = mIsPickMode;
        String action = intent != null ? intent.getAction() : null;
        boolean newValue = TextUtils.equals(Intent.ACTION_PICK, action);
        if (oldValue != newValue) {
            mIsPickMode = newValue;
            onPickModeChanged(intent);
        }
    }

    private void onPickModeChanged(Intent intent) {
        Log.d("TAG", "onPickModeChanged: ");
    }

    private void handleNewIntent(final Intent intent) {
        // Pick mode updates at once, while the fragment is shown 400 ms later, unless the activity
        // was destroyed meanwhile. The intent must not be null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    showNewStyleFragment(intent.getExtras());
                }
            }
        }, 400);
        setPickMode(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Pops one fragment entry when there is one; only with an empty back stack does Back fall
        // through to the default handling.
        if (!popBackStack()) {
            super.onBackPressed();
        }
    }



    /**
     * Returns true when a pop was requested. FragmentManager.popBackStack is asynchronous, so the
     * entry leaves the stack only when the manager runs the pop.
     */
    private boolean popBackStack() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    public final boolean isPicking() {
        return mIsPickMode;
    }

    /**
     * Empty: the OK click needs no handling in this activity.
     */
    @Override
    public final void onOkClicked(long requestCode) {
    }

    /**
     * Replaces any earlier dialog reference. The smile id travels in the dialog's arguments, so
     * onShareClicked can read it back even from a restored dialog.
     */
    public final void onShareRequested(String smileId) {
        mSharingDialogFragment = new SharingDialogFragment();

        final Bundle args = new Bundle();
        args.putString("smile_id", smileId);
        mSharingDialogFragment.setArguments(args);

        mSharingDialogFragment.show(getSupportFragmentManager(), "SharingDialogFragment");
    }

    /**
     * Ignored unless a dialog from onShareRequested (or one restored with the activity) is open
     * with a smile_id. The clicked view must carry a ShareApp under item_data.
     */
    public void onShareClicked(View view) {
        if (mSharingDialogFragment != null) {
            final Bundle args = mSharingDialogFragment.getArguments();
            if (args != null && args.containsKey("smile_id")) {
                String smileId = args.getString("smile_id");

                ShareAppsAdapter.ShareApp item = (ShareAppsAdapter.ShareApp) view.getTag(R.id.item_data);

                // Dismissing with state loss allowed keeps a click that arrives after state was
                // saved from throwing.
                mSharingDialogFragment.dismissAllowingStateLoss();
                mSharingDialogFragment = null;

                CollectionsGalleryFragment fr = (CollectionsGalleryFragment)
                        getSupportFragmentManager().findFragmentByTag(
                                "fragment_collectionsgallary");
                // Hands the chosen app's id and name, with the smile id, to the gallery fragment's
                // onShareClicked.
                fr.onShareClicked(item.getId(), item.getName(), smileId);
            }
        }
    }

    /**
     * Relays the capture result to the fragment tagged fragment_camera; the call is ignored when
     * no such fragment is present.
     */
    public final void onTakePicture(boolean completed, View view) {
        CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag("fragment_camera");
        if (cameraFragment != null) {
            cameraFragment.onPictureTaken(completed, view);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down reports the key as consumed even with no camera showing; every other key
        // returns the base result.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume-down acts as the camera shutter
                CameraFragment cameraFragment =
                        (CameraFragment) getSupportFragmentManager().findFragmentByTag("fragment_camera");

                if (cameraFragment != null) {
                    cameraFragment.capture();
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }
}
