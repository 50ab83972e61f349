/*
 * Builds an avatar from a photo and lets the user change hair, glasses, beard, hair, skin and eye
 * colour and gender, then saves the result as a profile. onCreate either puts a camera fragment on
 * top or posts onCameraCompleted, which starts the first InitImageTask. Its completion listener
 * shows the returned GIF, stores the feature ids and the image reference, and after the first
 * render starts the features sequence on the scheduler. onFeaturesLoaded fills seven horizontal
 * pickers, and their taps reach mStyleSelectListener, which renders again with the changed id. The
 * gallery button saves a Profile on a worker thread behind a progress dialog, and onDestroy
 * reports mResult to the collections gallery fragment.
 */
package com.norleria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norleria.android.services.BalancerInterceptor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnevik.internal.baseui.AlertDialog;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.DisposableLoaders;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PreviewFragment extends BaseContentFragment {

    /**
     * Bundle key under which requestFeatures passes the current gender into the features sequence.
     */
    public static final String BUNDLE_ARGS_GENDER = "gender";
    static final String NAME = "fragment_preview";
    private static final String TAG = "PreviewFragment";
    /**
     * Number of small previews that share the screen width in getPreviewSizes, with one fewer gap
     * between them than previews.
     */
    private final int SMALL_PREVIEW_COUNT = 5;
    /**
     * Taken from the "key" argument. When it is empty the screen starts with the camera, and it is
     * passed to every InitImageTask.
     */
    private String mKey;
    /**
     * Image UID sent with a render while no rendered reference exists yet (loadStyle, and a picker
     * tap before the first success). It starts empty and is not changed here.
     */
    private String mOrigUID = "";
    /**
     * Result of the last successful render, set only in onInitImageCompleted. Its imageUID feeds
     * later renders and names the saved profile files. While it is null, the save button only
     * dismisses its dialog.
     */
    private InitImageTask.InitImageRef mInitImageRef = null;
    /**
     * Style id sent with every render and style-list request. Only its initial 0 is assigned in
     * this class.
     */
    private long mStyleID = 0;
    private long mPrevStyleID = 0;
    /**
     * Ids chosen in each picker. A tap in mStyleSelectListener sets them, every successful render
     * overwrites them from the server reply, and they travel together to each InitImageTask and to
     * the saved Profile.
     */
    private long mHairID = 0;
    private long mGlassesID = 0;
    private long mBeardID = 0;
    private long mHairColorID = 0;
    private long mSkinColorID = 0;
    private long mEyesColorID = 0;
    /**
     * 0 stands for "male" and any other value for "female"; the same mapping is applied in both
     * directions in this class.
     */
    private long mGenderID = 0;
    /**
     * Last non-empty icon list from either GetStylesCollection. Both listeners write this one
     * field, so whichever download finishes last wins. It is saved with the instance state.
     */
    private List<StyleIcon> mStylesIconsUrls = null;
    /**
     * Preview sides in pixels, computed in getPreviewSizes. Only mXSmallPreviewSide is handed to
     * the picker adapters.
     */
    private int mLagePreviewSide;
    private int mSmallPreviewSide;
    private int mXSmallPreviewSide;
    private ScrollView mContainerEditStyle = null;
    /**
     * Starts true and is restored from saved state. When false, invalidateEditStyleMode downloads
     * the style lists and mStyleSelectListener copies every id into mNoEditIds.
     */
    private boolean mEditStyleMode = true;
    private RecyclerView mHairsRecycler;
    private RecyclerView mGlassesRecycler;
    private RecyclerView mBeardsRecycler;
    private RecyclerView mHairColorsRecycler;
    private RecyclerView mSkinColorRecycler;
    private RecyclerView mEyesColorsRecycler;
    private RecyclerView mGendersRecycler;
    /**
     * Overlay shown while a render runs. It is hidden again in onInitImageCompleted.
     */
    private LinearLayout mLoadigProgress;
    private View mOpenGallary = null;
    private ProgressBar mFeaturesProgress = null;
    private ProgressBar mStylesProgress = null;
    private ProgressBar mStickersProgress = null;
    private ProgressDialog mProgressDialog;
    /**
     * Float accumulator for the save dialog, so that steps of 0.5 and 0.25 add up before the int
     * cast.
     */
    private float progr;
    private Runnable prog = null;
    /**
     * Receives taps from every picker adapter. The type string says which id field to change; the
     * listener then logs analytics and either reloads the feature lists or renders the avatar
     * again.
     */
    private IStyleSelectListener mStyleSelectListener = new IStyleSelectListener() {
        @Override
        public void onStyleSelect(long id, String type) {

            Bundle bundle = new Bundle();
            // Each case stores the id in its matching field. An unknown type changes no id, but
            // the event is still logged with only the category set.
            switch (type) {
                case "hair":
                    mHairID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mHairID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "hair");
                    Constants.Analytics.logMake(getApplication(), "Change-hair", id);
                    break;
                case "glasses":
                    mGlassesID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mGlassesID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "glasses");
                    Constants.Analytics.logMake(getApplication(), "Change-glasses", id);
                    break;
                case "beard":
                    mBeardID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mBeardID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "beard");
                    Constants.Analytics.logMake(getApplication(), "Change-beard", id);
                    break;
                case "haircolor":
                    mHairColorID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mHairColorID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "haircolor");
                    Constants.Analytics.logMake(getApplication(), "Change-haircolor", id);
                    break;
                case "skincolor":
                    mSkinColorID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mSkinColorID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "skincolor");
                    Constants.Analytics.logMake(getApplication(), "Change-skincolor", id);
                    break;
                case "eyescolor":
                    mEyesColorID = id;
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mEyesColorID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "eyescolor");
                    Constants.Analytics.logMake(getApplication(), "Change-eyescolor", id);
                    break;
                case "gender":
                    mGenderID = id;
                    // Worked mapping: id 0 gives "male", and 1 or any other value gives "female".
                    mGender = mGenderID == 0 ? "male" : "female";
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(mGenderID));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "gender");
                    Constants.Analytics.logMake(getApplication(), "Change-gender", id);
                    break;
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "style_select");
            // The same parameters go out under two event names; the second event gets its own copy
            // of the bundle.
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            FirebaseAnalytics.getInstance(getContext()).logEvent("select_features_test", new Bundle(bundle));

            // Outside edit mode a snapshot of every current id is kept in mNoEditIds, with the
            // keys named after the picker types.
            if (!mEditStyleMode) {
                mNoEditIds.putLong("style", mStyleID);
                mNoEditIds.putLong("hair", mHairID);
                mNoEditIds.putLong("glasses", mGlassesID);
                mNoEditIds.putLong("beard", mBeardID);
                mNoEditIds.putLong("haircolor", mHairColorID);
                mNoEditIds.putLong("skincolor", mSkinColorID);
                mNoEditIds.putLong("eyescolor", mEyesColorID);
                mNoEditIds.putLong("gender", mGenderID);
            }
            // A gender change reloads the pickers, because the feature lists depend on gender.
            // onFeaturesLoaded then starts the render with the new gender.
            if ("gender".equals(type)) {
                requestFeatures();
            } else {
                // Hides the image, shows progress and blocks saving until onInitImageCompleted
                // reverses all three. A render already running is cancelled so that its result
                // does not overwrite the new one.
                mLoadigProgress.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.processedSmile).setVisibility(View.INVISIBLE);
                if (mInitImageTask != null)
                    mInitImageTask.cancel(false);
                mOpenGallary.setClickable(false);
                // Before any successful render the request uses mOrigUID and null as the first
                // execute parameter. Afterwards it reuses the rendered imageUID and passes the
                // gender. The second parameter is always the picker type.
                if (mInitImageRef == null) {
                    mInitImageTask.cancel(false);
                    mInitImageTask = new InitImageTask(getContext(), null, mStyleID, mHairID, mGlassesID,
                            mBeardID, mHairColorID, mSkinColorID, mEyesColorID, mGenderID, mOrigUID, initImageCompleteListener, mKey, mGender);
                    mInitImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, type);
                } else {
                    mInitImageTask = new InitImageTask(getContext(), null, mStyleID, mHairID, mGlassesID,
                            mBeardID, mHairColorID, mSkinColorID, mEyesColorID, mGenderID, mInitImageRef.imageUID, initImageCompleteListener, mKey, mGender);
                    mInitImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, type);
                }
            }
        }
    };
    private InitImageTask mInitImageTask;
    private ShowcaseView mShowcaseView = null;
    /**
     * Handles the smile style list. A null or empty result starts the reload-confirmation
     * sequence; otherwise the list is stored and the current gender is pushed to five of the
     * adapters.
     */
    private StylesCollectionDownloadedListener mSmileStylesListener = new StylesCollectionDownloadedListener() {
        @Override
        public void onStylesCollectionDownloaded(List<StyleIcon>[] result) {
            if (mStylesProgress != null)
                mStylesProgress.setVisibility(View.INVISIBLE);

            // The checks run left to right, so result[0] is read only when the array is non-null
            // and has an element.
            if (result == null || result.length == 0 || result[0].size() == 0) {
                confirmStyleReload();
            } else {
                mStylesIconsUrls = result[0];
                ((StylesToolBarAdapter) mHairsRecycler.getAdapter()).setGender(mGender);
                ((StylesToolBarAdapter) mBeardsRecycler.getAdapter()).setGender(mGender);
                ((StylesToolBarAdapter) mHairColorsRecycler.getAdapter()).setGender(mGender);
                ((StylesToolBarAdapter) mSkinColorRecycler.getAdapter()).setGender(mGender);
                ((StylesToolBarAdapter) mEyesColorsRecycler.getAdapter()).setGender(mGender);
            }
        }
    };
    private int mShowCaseCount = 0;
    /**
     * Handles the sticker list. It keeps a non-empty result and ignores a failed one without any
     * retry.
     */
    private StylesCollectionDownloadedListener mStickerStylesListener = new StylesCollectionDownloadedListener() {
        @Override
        public void onStylesCollectionDownloaded(List<StyleIcon>[] result) {
            if (mStickersProgress != null)
                mStickersProgress.setVisibility(View.INVISIBLE);

            if (result != null && result.length != 0 && result[0].size() != 0) {
                mStylesIconsUrls = result[0];
            }
        }
    };
    /**
     * "male" or "female", taken from a render reply or from the gender picker. It stays null until
     * one of those arrives.
     */
    private String mGender = null;
    /**
     * Photo passed to the first render by loadStyle. It is saved with the instance state and
     * recycled in onDestroy.
     */
    private Bitmap mSourcePhoto = null;
    private Bundle mPreviewAttributes = null;
    /**
     * Chooses the analytics action label returned by getLogAction.
     */
    private boolean mIsCamera = true;
    /**
     * Makes sure the keyed start renders only once. It is saved with the instance state and
     * restored in onCreate.
     */
    private boolean mIsInitialStart = true;
    /**
     * Copied from the camera result bundle; it decides whether a successful render sets the
     * "is_helper_showed" preference.
     */
    private boolean mIsBadPhoto = false;
    /**
     * Completion listener shared by every InitImageTask started here. mInitMode on the result
     * tells the first render of a session from later re-renders.
     */
    private final InitImageTask.InitImageCompleteListener initImageCompleteListener = new InitImageTask.InitImageCompleteListener() {
        @Override
        public final void onInitImageCompleted(InitImageTask.InitImageRef initImage) {
            // A result that arrives after the fragment has left its view is dropped, because every
            // step below needs getView().
            if (!isDetached() && getView() != null) {
                mLoadigProgress.setVisibility(View.INVISIBLE);
                mOpenGallary.setClickable(true);
                getView().findViewById(R.id.processedSmile).setVisibility(View.VISIBLE);
                Log.e(TAG, "onInitImageCompleted() called with: initImage = [" + initImage + "]");

                // A render counts as failed when there is no result, no image URL or no GIF bytes.
                if (initImage == null || TextUtils.isEmpty(initImage.imageUrl) || initImage.mGifData == null) {
                    if (getView() != null) {
                        // A detection error gets the cannot-process toast and logs "sfail_" plus
                        // the result's code text. Every other failure is reported as no internet.
                        if (initImage != null && initImage.resCode == InitImageTask.TaskResultCode.DETECTION_ERROR) {
                            Toast.makeText(getContext(), R.string.toast_cant_process_photo, Toast.LENGTH_LONG).show();
                            Constants.Analytics.logMake(getApplication(), getLogAction(), "sfail_" + initImage.mCodeText);
                        } else {
                            Toast.makeText(getContext(), R.string.styleedit_nointernet, Toast.LENGTH_LONG).show();
                            Constants.Analytics.logMake(getApplication(), getLogAction(), "afail_nointernet");
                        }
                    }
                    // Only a failed first render marks the screen as failed. A failed re-render
                    // keeps the image and ids it already had.
                    if (initImage != null && initImage.mInitMode)
                        goBack();
                } else {
                    if (initImage.mInitMode) {
                        Constants.Analytics.logMake(getApplication(), getLogAction(), "success");
                    }
                    try {
                        // The GIF is decoded from the returned bytes. On IOException the trace is
                        // printed and the previous image stays, but the ids below are still
                        // updated.
                        Drawable d = new GifDrawable(initImage.mGifData);
                        ((GifImageView) getView().findViewById(R.id.processedSmile)).setImageDrawable(d);
                        if (mIsBadPhoto) {
                            // On the first successful render of a bad photo the flag is written
                            // once; later runs find it already true.
                            if (!PreferencesManager.getDefaultSharedPreferences(getContext()).getBoolean("is_helper_showed", false)) {
                                PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("is_helper_showed", true).apply();
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // These reply fields must hold decimal numbers: Long.parseLong throws
                    // NumberFormatException on null or non-numeric text, and nothing here catches
                    // it.
                    mHairID = Long.parseLong(initImage.hairType);
                    mBeardID = Long.parseLong(initImage.beardType);
                    mGlassesID = Long.parseLong(initImage.glassesType);
                    mHairColorID = Long.parseLong(initImage.haircolor);
                    mSkinColorID = Long.parseLong(initImage.skincolor);
                    mEyesColorID = Long.parseLong(initImage.eyescolor);
                    mHairColorID = Long.parseLong(initImage.haircolor);
                    mGender = initImage.mGender;
                    // Gender id is derived from the string: "male" gives 0, anything else
                    // (including null) gives 1.
                    mGenderID = "male".equals(mGender) ? 0 : 1;
                    // Kept so that later renders and the save reuse this imageUID.
                    mInitImageRef = initImage;
                    // The beard label, picker and spacer are shown only for "male" and removed
                    // from layout otherwise.
                    getView().findViewById(R.id.beards_text_view).setVisibility(
                            "male".equals(mGender) ? View.VISIBLE : View.GONE
                    );
                    getView().findViewById(R.id.beards).setVisibility(
                            "male".equals(mGender) ? View.VISIBLE : View.GONE
                    );
                    getView().findViewById(R.id.beards_space).setVisibility(
                            "male".equals(mGender) ? View.VISIBLE : View.GONE
                    );
                    // The feature pickers are loaded only after the first render; re-renders leave
                    // them as they are.
                    if (initImage.mInitMode) {
                        requestFeatures();
                    }
                }
            }
        }
    };

    /**
     * Registers three scheduler sequences. The first argument of each call is the id that
     * onSequenceCompleted and handleAction switch on. OBTAIN_FEATURES_LOADING has a loader in
     * getLoaderClassById, and OBTAIN_FEATURES_CONFIRM is the id thrown when the retry dialog is
     * refused.
     */
    @Override
    protected final void initSequences(AsyncScheduler.Builder builder) {
        builder.withSequence(7, 7);
        builder.withSequence(OBTAIN_FEATURES_SEQUENCE, OBTAIN_FEATURES_LOADING, OBTAIN_FEATURES_CONFIRM);
        builder.withSequence(STYLES_RELOAD_ALERT, STYLES_RELOAD_ALERT);
    }

    @Override
    protected final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int requestId) {
        switch (requestId) {
            case 7:
                return InitLoader.class;
            case OBTAIN_FEATURES_LOADING: {
                Log.d(TAG, "getLoaderClassById: " + requestId);
                return FeaturesLoader.class;

            }
        }
        return super.getLoaderClassById(requestId);
    }

    @Override
    protected final boolean handleAction(int requestId, int action, Bundle bundle)
            throws AsyncScheduler.AsyncSchedulerException {
        switch (requestId) {
            case OBTAIN_FEATURES_SEQUENCE:
                return handleFeaturesConfirm(bundle);
            case STYLES_RELOAD_ALERT:
                return handleStylesReload(bundle);
            default:
                return super.handleAction(requestId, action, bundle);
        }
    }

    /**
     * Without a dialog answer, the editor is hidden and the "arguments" entry is removed. If
     * nothing else is left, the loader produced no data, so a retry dialog tagged with this
     * sequence id is shown and false is returned. With an answer, OK returns true and any other
     * button throws with OBTAIN_FEATURES_CONFIRM, which reaches onSequenceFailed and marks the
     * screen as failed.
     */
    private boolean handleFeaturesConfirm(@NonNull Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
        Bundle uiBundle = bundle.getBundle("on_dialog_result");
        if (uiBundle == null) {
            mContainerEditStyle.setVisibility(View.INVISIBLE);
            bundle.remove("arguments");
            if (bundle.isEmpty()) {
                AlertDialog.create(getFragmentManager())
                        .withMessage(R.string.styleedit_nointernet)
                        .withPositiveButton(R.string.retry)
                        .withRequestId(OBTAIN_FEATURES_SEQUENCE)
                        .show();
                return false;
            }

        } else {
            int resultCode = uiBundle.getInt("result_code", -1);
            // A positive answer continues the sequence and reloads the features
            if (resultCode == AlertDialog.ALERT_RESULT_OK)
                return true;
            else
                throw new AsyncScheduler.AsyncSchedulerException(OBTAIN_FEATURES_CONFIRM, bundle);
        }
        // Data is present, so the sequence may go on.
        return true;
    }

    /**
     * Same pattern as handleFeaturesConfirm for the style-list reload. An empty bundle with no
     * answer shows the retry dialog, OK returns true, and any other answer throws with
     * STYLES_RELOAD_ALERT.
     */
    private boolean handleStylesReload(@NonNull Bundle bundle) throws AsyncScheduler.AsyncSchedulerException {
        Bundle uiBundle = bundle.getBundle("on_dialog_result");
        if (uiBundle == null) {
            if (bundle.isEmpty()) {
                AlertDialog.create(getFragmentManager())
                        .withMessage(R.string.styleedit_nointernet)
                        .withPositiveButton(R.string.retry)
                        .withRequestId(STYLES_RELOAD_ALERT)
                        .show();
                return false;
            }

        } else {
            int resultCode = uiBundle.getInt("result_code", -1);
            // A positive answer continues the sequence and reloads the styles
            if (resultCode == AlertDialog.ALERT_RESULT_OK)
                return true;
            else
                throw new AsyncScheduler.AsyncSchedulerException(STYLES_RELOAD_ALERT, bundle);
        }
        return true;
    }

    @Override
    protected final void onSequenceCompleted(int requestId, Bundle bundle) {
        switch (requestId) {

            case 7:
                onInitialized(bundle);
                break;
            case OBTAIN_FEATURES_SEQUENCE: {

                onFeaturesLoaded(bundle);
                break;
            }
            case STYLES_RELOAD_ALERT: {
                mStylesProgress.setVisibility(View.VISIBLE);
                mStickersProgress.setVisibility(View.VISIBLE);

                GetStylesCollection task = new GetStylesCollection(getContext(), mSmileStylesListener);
                // Execute parameters are gender, style id and the list kind; gender is substituted
                // into the request URL.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, String.valueOf(mStyleID), "smile");
                task = new GetStylesCollection(getContext(), mStickerStylesListener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, String.valueOf(mStyleID), "sticker");

                break;
            }
            default: {
                super.onSequenceCompleted(requestId, bundle);
            }
        }
    }

    @Override
    protected void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
        switch (sequenceId) {
            case OBTAIN_FEATURES_SEQUENCE:
            case STYLES_RELOAD_ALERT:
                onFeaturesFailed(data);
                break;
        }
        super.onSequenceFailed(sequenceId, actionId, data);
    }

    private void onFeaturesFailed(Bundle data) {
        goBack();
    }

    /**
     * An empty result starts the features sequence again, so loading repeats until data arrives.
     * Otherwise each array key must be present: "genders" (plural) feeds the picker whose type
     * string is "gender", and Arrays.asList throws on a missing array.
     */
    private void onFeaturesLoaded(Bundle data) {
        if (data.isEmpty()) {
            requestFeatures();
        } else {
            mHairsRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("hair")), mXSmallPreviewSide, mStyleSelectListener, "hair"));
            mGlassesRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("glasses")), mXSmallPreviewSide, mStyleSelectListener, "glasses"));
            mBeardsRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("beard")), mXSmallPreviewSide, mStyleSelectListener, "beard"));
            mHairColorsRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("haircolor")), mXSmallPreviewSide, mStyleSelectListener, "haircolor"));
            mSkinColorRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("skincolor")), mXSmallPreviewSide, mStyleSelectListener, "skincolor"));
            mEyesColorsRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("eyescolor")), mXSmallPreviewSide, mStyleSelectListener, "eyescolor"));
            mGendersRecycler.setAdapter(new StylesToolBarAdapter(Arrays.asList((StyleIcon[]) data.getParcelableArray("genders")), mXSmallPreviewSide, mStyleSelectListener, "gender"));

            ((StylesToolBarAdapter) mHairsRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mGlassesRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mBeardsRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mHairColorsRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mSkinColorRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mEyesColorsRecycler.getAdapter()).setGender(mGender);
            ((StylesToolBarAdapter) mGendersRecycler.getAdapter()).setGender(mGender);


            // select(id) marks the current id in the adapter, and its return value is used as the
            // scroll position, so each picker opens at its chosen item.
            mHairsRecycler.scrollToPosition(((StylesToolBarAdapter) mHairsRecycler.getAdapter()).select(mHairID));
            mGlassesRecycler.scrollToPosition(((StylesToolBarAdapter) mGlassesRecycler.getAdapter()).select(mGlassesID));
            mBeardsRecycler.scrollToPosition(((StylesToolBarAdapter) mBeardsRecycler.getAdapter()).select(mBeardID));
            mHairColorsRecycler.scrollToPosition(((StylesToolBarAdapter) mHairColorsRecycler.getAdapter()).select(mHairColorID));
            mSkinColorRecycler.scrollToPosition(((StylesToolBarAdapter) mSkinColorRecycler.getAdapter()).select(mSkinColorID));
            mEyesColorsRecycler.scrollToPosition(((StylesToolBarAdapter) mEyesColorsRecycler.getAdapter()).select(mEyesColorID));
            mGendersRecycler.scrollToPosition(((StylesToolBarAdapter) mGendersRecycler.getAdapter()).select(mGenderID));
            // Shows the editor again, which requestFeatures and handleFeaturesConfirm had hidden.
            // It then renders with the final ids and a null type, reusing the imageUID of a
            // successful render.
            mContainerEditStyle.setVisibility(View.VISIBLE);
            mInitImageTask = new InitImageTask(getContext(), null, mStyleID, mHairID, mGlassesID,
                    mBeardID, mHairColorID, mSkinColorID, mEyesColorID, mGenderID, mInitImageRef.imageUID, initImageCompleteListener, mKey, mGender);
            mInitImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, null);
        }
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mIsInitialStart = savedInstanceState.getBoolean(STATE_IS_INITIAL_START, mIsInitialStart);
        mKey = arguments.getString("key", null);
        mEditStyleMode = savedInstanceState.getBoolean(STATE_EDIT_STYLE_MODE, mEditStyleMode);
        // Without a key, the camera screen is added on top and pushed onto the back stack, unless
        // one was restored with this fragment.
        if (TextUtils.isEmpty(mKey)) {
            Fragment cameraFragment = new CameraFragment();
            // The tag lookup keeps a camera fragment that was restored with the activity from
            // being added a second time.
            if (getFragmentManager().findFragmentByTag("fragment_camera") == null)
                getFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.content_container, cameraFragment, "fragment_camera")
                        .addToBackStack(null)
                        .commit();
        } else {
            // With a key there is no camera step. The start is posted so that it runs on a later
            // main-loop turn, after the current lifecycle call has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The "bun" key marks this keyed start, so onCameraCompleted renders only
                    // while mIsInitialStart is still set.
                    Bundle bun = new Bundle();
                    bun.putBoolean("bun", true);
                    onCameraCompleted(bun);
                }
            });
        }
    }

    @Override
    public final void onDestroy() {
        // Clearing temporal file
        new File(getContext().getFilesDir(), "photo.jpeg").delete();
        // Recycling releases the bitmap's pixel memory at once instead of waiting for garbage
        // collection.
        if (mSourcePhoto != null) {
            mSourcePhoto.recycle();
            mSourcePhoto = null;
        }
        if (mPreviewAttributes != null) {
            mPreviewAttributes.clear();
            mPreviewAttributes = null;
        }

        try {

            // A non-null mResult, set by onComplete, reports completion; a null one reports
            // cancellation. If the gallery fragment is missing, calling it on null throws, and the
            // catch drops that along with any other Throwable.
            if (mResult != null) {
                ((CollectionsGalleryFragment) getFragmentManager().findFragmentByTag("fragment_collectionsgallary"))
                        .onPreviewCompleted(mResult);
            } else {
                ((CollectionsGalleryFragment) getFragmentManager().findFragmentByTag("fragment_collectionsgallary"))
                        .onPreviewCanceled();
            }
        } catch (Throwable th) {
        }
        super.onDestroy();
    }

    /**
     * Set by goBack and cleared by onBackPressed, so that one failure suppresses one "cancel"
     * analytics event.
     */
    private boolean mFailed = false;
    /**
     * Ids snapshotted by mStyleSelectListener when edit mode is off.
     */
    private Bundle mNoEditIds = new Bundle();
    /**
     * Result handed to the gallery in onDestroy. It is null until onComplete stores an empty
     * bundle.
     */
    private Bundle mResult = null;

    /**
     * Only the first parameter bundle is kept; later completions of sequence 7 leave it unchanged.
     */
    private void onInitialized(Bundle parameters) {
        if (mPreviewAttributes == null) {
            mPreviewAttributes = parameters;
            Utils.logBnd("INItialized", true, mPreviewAttributes);
            Log.d(TAG, "onInitialized: " + mSourcePhoto);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putBoolean(STATE_IS_INITIAL_START, mIsInitialStart);
        outState.putBundle("previewAttributes", mPreviewAttributes);
        outState.putParcelable("bitmap", mSourcePhoto);
        outState.putBoolean(STATE_EDIT_STYLE_MODE, mEditStyleMode);
        outState.putParcelable(INIT_IMG_REF_KEY, mInitImageRef);
        outState.putParcelableArrayList(STYLES_ICONS_URL_KEY, (ArrayList<? extends Parcelable>) mStylesIconsUrls);
    }

    /**
     * The view is refreshed only on a real change, so setting the same mode again starts no
     * further downloads.
     */
    private void setEditStyleMode(boolean editStyleMode) {
        if (mEditStyleMode != editStyleMode) {
            mEditStyleMode = editStyleMode;
            invalidateEditStyleMode(getView());
        }
    }

    /**
     * These ids must match those registered in initSequences and switched on in
     * getLoaderClassById, handleAction and onSequenceCompleted. STYLES_RELOAD_ALERT serves as both
     * a sequence id and an action id.
     */
    private static final int STYLES_RELOAD_ALERT = 11;
    private static final int OBTAIN_FEATURES_LOADING = 1;
    private static final int OBTAIN_FEATURES_CONFIRM = 2;
    private static final int OBTAIN_FEATURES_SEQUENCE = 10;
    private static final String STATE_IS_INITIAL_START = "is_initial_start";
    private static final String STATE_EDIT_STYLE_MODE = "edit_style_mode";
    private static final String INIT_IMG_REF_KEY = "ref_key";
    private static final String STYLES_ICONS_URL_KEY = "styles_urls";
    private FrameLayout origImg;

    /**
     * Hides the editor until onFeaturesLoaded shows it again. Clearing the image loader's memory
     * cache drops icons already held in memory, so the pickers load theirs again.
     */
    private void requestFeatures() {
        mContainerEditStyle.setVisibility(View.INVISIBLE);
        Bundle args = new Bundle();
        args.putString(BUNDLE_ARGS_GENDER, mGender);
        startSequence(OBTAIN_FEATURES_SEQUENCE, args);
        ImageLoader.getInstance().getMemoryCache().clear();
    }

    private void confirmStyleReload() {
        // The sequence starts with no data, which is why handleStylesReload goes straight to the
        // retry dialog.
        startSequence(STYLES_RELOAD_ALERT, null);
    }

    /**
     * Only records the failure; it does not navigate. The flag is consumed by the next
     * onBackPressed.
     */
    private void goBack() {
        mFailed = true;
    }

    /**
     * The no-argument overload starts the first render.
     */
    private void onInitialized() {
        loadStyle();
    }

    /**
     * The first render sends the source photo, style id 0, mOrigUID and the type "style". The task
     * is not stored in mInitImageTask, so a picker tap cannot cancel it.
     */
    private void loadStyle() {
        mOpenGallary.setClickable(false);
        mLoadigProgress.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.processedSmile).setVisibility(View.INVISIBLE);
        new InitImageTask(getContext(), mSourcePhoto, 0, mHairID, mGlassesID,
                mBeardID, mHairColorID, mSkinColorID, mEyesColorID, mGenderID, mOrigUID, initImageCompleteListener, mKey, mGender).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, "style");
    }

    /**
     * isBadPhoto keeps its previous value when the bundle lacks it. A keyed start carries "bun"
     * and renders only once; a return from the camera always renders.
     */
    public final void onCameraCompleted(@NonNull Bundle bundle) {
        mIsBadPhoto = bundle.getBoolean("isBadPhoto", mIsBadPhoto);
        if (bundle.containsKey("bun")) {
            if (mIsInitialStart) {
                onInitialized();
                mIsInitialStart = false;
            }
        } else {
            onInitialized();
        }
        File saved = new File(getContext().getFilesDir(), "photo.jpeg");
        if (isWidgetsAvailable())
            getView().requestLayout();
    }

    /**
     * When no photo was written, a null result pops the back stack, so the preview closes and
     * onDestroy reports a cancellation.
     */
    public final void onCameraCanceled() {
        File saved = new File(getContext().getFilesDir(), "photo.jpeg");
        if (!saved.exists()) {
            setResult(null);
        }
    }

    @Override
    protected final int getLayoutId() {
        getPreviewSizes();
        return R.layout.fragment_preview2;
    }

    @Override
    protected int getBackgroundId() {
        return R.color.all_background_color;
    }

    @Override
    protected final void onCreateWidgets(final View rootView, View.OnClickListener clickListener) {
        super.onCreateWidgets(rootView, clickListener);

        {
            mHairsRecycler = (RecyclerView) rootView.findViewById(R.id.haircut);
            mHairsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mHairsRecycler);
            mGlassesRecycler = (RecyclerView) rootView.findViewById(R.id.glasses);
            mGlassesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mGlassesRecycler);
            mBeardsRecycler = (RecyclerView) rootView.findViewById(R.id.beards);
            mBeardsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mBeardsRecycler);
            mHairColorsRecycler = (RecyclerView) rootView.findViewById(R.id.haircolor);
            mHairColorsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mHairColorsRecycler);
            mSkinColorRecycler = (RecyclerView) rootView.findViewById(R.id.skincolor);
            mSkinColorRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mSkinColorRecycler);
            mEyesColorsRecycler = (RecyclerView) rootView.findViewById(R.id.eyescolor);
            mEyesColorsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mEyesColorsRecycler);
            mGendersRecycler = (RecyclerView) rootView.findViewById(R.id.gender);
            mGendersRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mGendersRecycler);
        }
        // Progress overlay toggled by every render.
        mLoadigProgress = (LinearLayout) rootView.findViewById(R.id.loadingProgressView);
        {
            // Save button. It builds the Profile off the main thread and shows fake progress while
            // that work runs.
            mOpenGallary = rootView.findViewById(R.id.openGalleryBtn);
            mOpenGallary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mProgressDialog = new ProgressDialog(getContext());
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setTitle(R.string.styleedit_processing);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                    mProgressDialog.setView(LayoutInflater.from(getContext()).inflate(R.layout.progr_dlg, null));
                    // Created inside onClick on the main thread, so everything posted to it runs
                    // there.
                    final Handler handler = new Handler();
                    prog = new Runnable() {
                        @Override
                        public final void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog.getProgress() <= 99)
                                        mProgressDialog.setProgress(mProgressDialog.getProgress() + 1);
                                }
                            });
                            handler.postDelayed(prog, mProgressDialog.getProgress() < 60 ? 200 : mProgressDialog.getProgress() > 90 ? 1000 : 500);
                        }
                    };
                    // Timer ticks every 200 ms, each tick adding 1 below 60, 0.5 from 60 to 90 and
                    // 0.25 above 90. Worked: 60 reached after 60 ticks (12 s), 91 after 62 more,
                    // 100 after 36 more, about 32 s in all. The dialog then stays at 100 until
                    // dismissed.
                    progr = 0;
                    final Timer t = new Timer();
                    final TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            // The timer cancels itself once the fragment no longer has an
                            // activity.
                            if (getActivity() == null) {
                                t.cancel();
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The null check and the 99 limit stop the updates after the
                                    // dialog reaches 100.
                                    if (mProgressDialog != null && mProgressDialog.getProgress() <= 99) {
                                        progr += mProgressDialog.getProgress() < 60 ? 1 : mProgressDialog.getProgress() > 90 ? 0.25f : 0.5f;
                                        mProgressDialog.setProgress((int) progr);
                                    }
                                }
                            });
                        }
                    };
                    t.scheduleAtFixedRate(tt, 0, 200);
                    // Besides the scheduled ticks, one tick is run directly here.
                    tt.run();
                    // The profile build, file writes and preference commits run on this worker
                    // thread; the dialog is dismissed and onComplete runs on the main thread
                    // through handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Runnable dismissProgress = new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                }
                            };
                            // With no rendered avatar there is nothing to save: the dialog goes.
                            if (mInitImageRef == null) {
                                handler.post(dismissProgress);
                                return;
                            }
                            // Arguments after the gender are in this order: hair, glasses, hair
                            // colour, beard, skin, eyes, all as decimal strings.
                            Profile profile = new Profile(
                                    mInitImageRef.imageUID,
                                    mGender,
                                    String.valueOf(mHairID),
                                    String.valueOf(mGlassesID),
                                    String.valueOf(mHairColorID),
                                    String.valueOf(mBeardID),
                                    String.valueOf(mSkinColorID),
                                    String.valueOf(mEyesColorID)
                            );
                            profile.make(getContext().getFilesDir(), getContext());
                            // Without the style list nothing was loaded: the save failed and the
                            // dialog goes.
                            if (profile.mStyles == null) {
                                handler.post(dismissProgress);
                                return;
                            }
                            // commit() writes synchronously, which is acceptable on this worker
                            // thread. The second entry maps the UID to
                            // "gender,hair,glasses,beard", for example "male,3,0,1".
                            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putString("current_profile", mInitImageRef.imageUID).commit();
                            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putString(
                                    mInitImageRef.imageUID, mGender + "," + mHairID + "," + mGlassesID + "," + mBeardID
                            ).commit();
                            try {
                                // Profile is serialized to "<uid>.ser", so it must be
                                // Serializable. The temporary photo is then renamed to
                                // "<uid>.jpg", and the "history" preferences are wiped.
                                File collectionData = new File(getContext().getFilesDir(), mInitImageRef.imageUID + ".ser");
                                collectionData.createNewFile();
                                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(collectionData));
                                oos.writeObject(profile);
                                oos.flush();
                                oos.close();
                                File f = new File(getContext().getFilesDir(), "photo.jpeg");
                                f.renameTo(new File(getContext().getFilesDir(), mInitImageRef.imageUID + ".jpg"));
                                clearSharedPreferences(getContext());
                            } catch (IOException e) {
                                // An IOException is only logged; onComplete is still posted below.
                                Log.w(TAG, e);
                            }
                            // onComplete touches the dialog and the fragment manager, so it is
                            // posted back to the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onComplete();
                                }
                            });

                        }
                    }).start();
                }
            });
            // Every tap adds a new camera fragment on top and pushes it onto the back stack.
            // Unlike onCreate, there is no check for one that already exists.
            View backToCamera = rootView.findViewById(R.id.backToCamera);
            backToCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment cameraFragment = new CameraFragment();
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.content_container, cameraFragment, "fragment_camera")
                            .addToBackStack(null)
                            .commit();
                }
            });
            mContainerEditStyle = (ScrollView) rootView.findViewById(R.id.container_edit_style);
            final ImageButton lampButton = (ImageButton) rootView.findViewById(R.id.lamp);
            // Toggles the help panel. Opening it stops the blinking and stores 5, which disables
            // the blinking on later visits.
            lampButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rootView != null) {
                        if (rootView.findViewById(R.id.sv).getVisibility() == View.VISIBLE) {
                            rootView.findViewById(R.id.sv).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.sv).setVisibility(View.VISIBLE);
                            lampButton.clearAnimation();
                            PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putInt("lamp_count", 5).apply();
                        }
                    }
                }
            });
            // The lamp blinks on the first five times the widgets are created. Worked: counts 0 to
            // 4 blink and store 1 to 5, and from 5 on there is no animation.
            int lamp_count = PreferencesManager.getDefaultSharedPreferences(getContext()).getInt("lamp_count", 0);
            if (lamp_count < 5) {
                // Fades from opaque to transparent over 600 ms and reverses, repeating until
                // clearAnimation.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(600); //You can manage the blinking time with this parameter
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                lampButton.startAnimation(anim);
                PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putInt("lamp_count", lamp_count + 1).apply();
            }
            {
                mFeaturesProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_styles_features);
                mStylesProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_smiles);
                mStickersProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_stickers);
            }
            // Applies the current mode to the new widgets; outside edit mode this starts the style
            // downloads.
            invalidateEditStyleMode(rootView);
        }
    }

    /**
     * Empties the "history" preferences file synchronously.
     */
    public static void clearSharedPreferences(Context ctx) {
        PreferencesManager.getDefaultSharedPreferences(ctx, "history").edit().clear().commit();
    }

    /**
     * Does nothing if the widgets are gone. Otherwise a non-null empty result makes onDestroy
     * report completion, and setResult pops the back stack.
     */
    void onComplete() {
        if (isWidgetsAvailable()) {
            if (mProgressDialog != null) mProgressDialog.dismiss();
            setResult(new Bundle());
            Constants.Analytics.logMake(getApplication(), "MakeCollection", "save");

        }
    }

    @Override
    protected final void onDestroyWidgets() {
        mContainerEditStyle = null;
        if (mShowcaseView != null) mShowcaseView.hide();
        super.onDestroyWidgets();
    }

    @Override
    protected final void onClickWidget(int widgetId) {
        super.onClickWidget(widgetId);
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as lowercase hex, or "" if MD5 is
     * unavailable. Each byte adds one or two digits, for example 0x0A gives "a" and 0xFF gives
     * "ff".
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Worked example at width 1080, density 3 and a spacing dimension of 8: large = (int)(1080 -
     * 24.5) / 2 = 527; small = (int)(1080 - 96.5) / 5 = 196; extra small = (int)(1080 - 24) / 9 =
     * 117.
     */
    private void getPreviewSizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mLagePreviewSide = (int) (metrics.widthPixels - (metrics.density * getResources().getDimension(R.dimen.large_preview_spacing) + 0.5)) / 2;
        mSmallPreviewSide = (int) (metrics.widthPixels - (metrics.density * getResources().getDimension(R.dimen.small_preview_spacing) * (SMALL_PREVIEW_COUNT - 1) + 0.5)) / SMALL_PREVIEW_COUNT;
        mXSmallPreviewSide = (int) (metrics.widthPixels - metrics.density * (getResources().getDimension(R.dimen.small_preview_spacing))) / 9;
    }

    /**
     * Does nothing without widgets or a view. Outside edit mode it blocks the save button for 400
     * ms and starts the smile and sticker downloads.
     */
    private void invalidateEditStyleMode(View view) {
        if (isWidgetsAvailable() && view != null) {
            if (mEditStyleMode) {
            }
            if (mEditStyleMode) {
            }
            if (!mEditStyleMode) {
                mOpenGallary.setClickable(false);
                mOpenGallary.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOpenGallary.setClickable(true);
                    }
                }, 400);

                // Each spinner is hidden by its own listener when its download finishes.
                mStylesProgress.setVisibility(View.VISIBLE);
                mStickersProgress.setVisibility(View.VISIBLE);

                GetStylesCollection task = new GetStylesCollection(getContext(), mSmileStylesListener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, String.valueOf(mStyleID), "smile");
                task = new GetStylesCollection(getContext(), mStickerStylesListener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGender, String.valueOf(mStyleID), "sticker");
            }
        }
    }

    @Override
    protected final void onBackPressed() {
        if (mFailed) {
            mFailed = false;
        } else {
            Constants.Analytics.logMake(getApplication(), getLogAction(), "cancel");
        }
    }

    private String getLogAction() {
        // "MakePhoto" while mIsCamera is true, otherwise "GalleryUpload".
        return mIsCamera ? "MakePhoto" : "GalleryUpload";
    }

    /**
     * Stores the result, then pops the back stack. Any Throwable from popping, including a null
     * fragment manager, is dropped.
     */
    private void setResult(Bundle result) {
        mResult = result;
        try {
            getFragmentManager().popBackStack();
        } catch (Throwable th) {
        }
    }

    private void complete() {
        complete(Bundle.EMPTY);
    }

    private void complete(@NonNull Bundle result) {
        back(result);
    }

    private void cancel() {
        back(null);
    }

    /**
     * The result argument is not used. The back stack is popped unless there is no manager or the
     * fragment is already being removed.
     */
    private void back(@Nullable Bundle result) {
        FragmentManager fm = getFragmentManager();
        if (fm == null || isRemoving())
            return;
        fm.popBackStack();
    }


    /**
     * Callback for GetStylesCollection. It receives a one-element array of lists, or null when no
     * host was available.
     */
    private interface StylesCollectionDownloadedListener {
        void onStylesCollectionDownloaded(List<StyleIcon>[] result);
    }

    /**
     * Downloads one style icon list. Execute parameters are gender, style id and kind ("sticker"
     * selects the sticker list, any other value the smile list).
     */
    private class GetStylesCollection extends AsyncTask<String, Void, List<StyleIcon>[]> {

        /**
         * Held weakly. The listeners handed in are fields of the fragment, so they live as long as
         * the fragment does.
         */
        private WeakReference<StylesCollectionDownloadedListener> mListener;
        private final Context mContext;
        private final String STYLES_ICONS_URLS_SMILE = "https://api.sample-styles.example/v1.4/style_smile_type_male.json?new";
        private final String STYLES_ICONS_URLS_STICKER = "https://api.sample-styles.example/v1.4/style_sticker_type_male.json?new";
        private final String JSON_ARRAY_KEY = "types";
        private final String JSON_ID_KEY = "id";
        private final String JSON_URL_KEY = "url";

        GetStylesCollection(Context context, StylesCollectionDownloadedListener listener) {
            mListener = new WeakReference<>(listener);
            mContext = context;
        }

        @Override
        protected List<StyleIcon>[] doInBackground(String... params) {

            // A one-element array, so the loop body runs once and fills resArr[0].
            List<StyleIcon>[] resArr = new List[1];
            for (int j = 0; j < resArr.length; j++) {
                resArr[j] = new ArrayList<PreviewFragment.StyleIcon>();
                HttpURLConnection connection = null;
                StringBuilder sb = new StringBuilder();

                boolean isSticker = "sticker".equals(params[2]);

                try {
                    // Every "male" in the URL template is replaced by the gender. For example,
                    // "female" turns the file name ending "type_male.json" into
                    // "type_female.json".
                    URL url = new URL((isSticker ? STYLES_ICONS_URLS_STICKER : STYLES_ICONS_URLS_SMILE).replace("male", params[0]));
                    // The balancer supplies the host that actually serves the request
                    String host = BalancerInterceptor.getMainHost(new CancellationSignal());
                    // With no host from the balancer no request is made. null reaches the
                    // listener, and mSmileStylesListener treats it as a failed download.
                    if (TextUtils.isEmpty(host))
                        return null;
                    // Only the placeholder host is swapped for the balancer host; the path and
                    // query stay as they are.
                    String replaced = url.toString().replace("api.sample-styles.example", host);
                    url = new URL(replaced);

                    Log.d(TAG, "doInBackground: " + url);
                    connection = (HttpURLConnection) url.openConnection();
                    int http_code = connection.getResponseCode();
                    // The body is read only for HTTP 200. Any other code leaves sb empty, and the
                    // result is an empty list.
                    if (http_code == HttpURLConnection.HTTP_OK) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(url.openStream()));
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            sb.append(inputStr);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // An empty body leaves an empty list, which the smile listener treats as a failed
                // download.
                if (sb.length() > 0) {
                    try {
                        // The body must be a JSON array of objects with "id" and "url". If an
                        // entry fails to parse, the entries read before it stay in the list.
                        JSONArray jArray = new JSONArray(sb.toString());
                        for (int i = 0; i < jArray.length(); i++) {
                            StyleIcon styleIcon = new StyleIcon();
                            JSONObject object = jArray.getJSONObject(i);
                            styleIcon.id = object.getLong(JSON_ID_KEY);
                            styleIcon.url = object.getString(JSON_URL_KEY);
                            resArr[j].add(styleIcon);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return resArr;
        }

        @Override
        protected void onPostExecute(List<StyleIcon>[] result) {
            StylesCollectionDownloadedListener l = mListener.get();
            if (l != null)
                l.onStylesCollectionDownloaded(result);
        }
    }

    /**
     * One picker or style entry: an image url and a numeric id.
     */
    static class StyleIcon implements Parcelable {
        public static final Creator<StyleIcon> CREATOR = new Creator<StyleIcon>() {
            @Override
            public StyleIcon createFromParcel(Parcel in) {
                return new StyleIcon(in);
            }

            @Override
            public StyleIcon[] newArray(int size) {
                return new StyleIcon[size];
            }
        };
        String url;
        Long id;

        StyleIcon() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them; the two must change together.
         */
        protected StyleIcon(Parcel in) {
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "StyleIcon{" +
                    "url='" + url + '\'' +
                    ", id=" + id +
                    '}';
        }
    }
}
