/*
 * Shows the profile options screen. On start it reads the current profile id from preferences,
 * sets that profile's picture as a round icon, and starts an async sequence whose loading step
 * runs ProfilesLoader. ProfilesLoader returns the .jpg paths of the other profiles, which fill a
 * horizontal RecyclerView; tapping one pops this fragment and passes the profile id to the
 * collections gallery fragment. Buttons go through onClickWidget to rating, sharing, help, the
 * Facebook page and profile creation. Profile creation stores a result and pops the back stack,
 * and onDestroy hands that result to the gallery fragment.
 */
package com.norleria.android.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norleria.android.BaseContentFragment;
import com.norleria.android.CollectionsGalleryFragment;
import com.norleria.android.Constants;
import com.norleria.android.R;
import com.norleria.android.RateDialog;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.DisposableLoaders;
import com.galnevik.internal.baseui.PreferencesManager;

import java.io.File;
import java.util.ArrayList;

/**
 * A fragment with profiles options.
 */
public final class ProfileOptionsFragment extends BaseContentFragment
{
    /**
     * Used both as the plain web fallback and inside the deep link built for newer Facebook app
     * versions in getFacebookPageURL.
     */
    private static String FACEBOOK_URL = "https://www.facebook.com/examplepage";
    private static String FACEBOOK_PAGE_ID = "examplepage";
    /**
     * A log tag for this fragment.
     */
    public static final String TAG = "ProfileOptionsFragment";
    /**
     * An argument key, specifying a parent fragment which invoked this fragment.<br>
     * <b>STRING</b> form argument, parent fragment. Default: {@value null}
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ARGS_PARENT_FRAGMENT = "args_parent_fragment";
    /**
     * A state key, specifying a parent fragment which invoked this fragment.<br>
     * <b>STRING</b> form argument, parent fragment. Default: {@value null}
     */
    private static final String STATE_PARENT_FRAGMENT = "state_parent_fragment";
    /**
     * A constant to indicates to load profiles .
     */
    private static final int OBTAIN_PROFILES_SEQUENCE = 10;
    /**
     * These two ids are the steps of OBTAIN_PROFILES_SEQUENCE, registered in initSequences;
     * getLoaderClassById maps only the loading step to a loader and passes every other id to the
     * base class.
     */
    private static final int OBTAIN_PROFILES_LOADING = 20;
    private static final int OBTAIN_PROFILES_CONFIRM = 30;
    /**
     * A name of parent fragment which invoked this fragment.
     */
    private String mParentFragment = null;
    /**
     * A current profile (aka default profile, aka myFace)
     */
    private String mCurrentProfile;
    /**
     * A RecyclerView adapter for profiles collection.
     */
    private ProfilesAdapter mProfilesAdapter;
    /**
     * Both are set by setColumns from the screen width in pixels.
     */
    private int mPreviewSize;
    private int mSpan;
    /**
     * The TextView whose top compound drawable shows the current profile's round picture; it is
     * assigned in onCreateWidgets and set in the Glide callback in onStart.
     */
    private TextView mProfileIcon;
    /**
     * Holds the .jpg paths of the other profiles. It starts empty, so the adapter reports zero
     * items until onProfilesLoaded replaces the whole list.
     */
    private ArrayList<String> mProfiles = new ArrayList();


    /**
     * One listener shared by every item view that the adapter creates.
     */
    private View.OnClickListener mNewProfileChecked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position stored by onBindViewHolder, so it indexes mProfiles
            // directly.
            int position = (int) v.getTag();
            String fileName = mProfiles.get(position);
            //noinspection ConstantConditions
            int pos1 = fileName.lastIndexOf('/');
            int pos2 = fileName.lastIndexOf('.');
            // The profile id is the file name without its folder or extension, e.g.
            // ".../files/abc.jpg" gives "abc". Loader paths always end in ".jpg" because
            // ProfilesLoader builds them by replacing ".ser".
            String profileID = fileName.substring(pos1+1,pos2);
            // If the gallery fragment is not found by this tag, the tap does nothing.
            Fragment collections = getFragmentManager().findFragmentByTag("fragment_collectionsgallary");
            if (collections != null) {
                // Pops this fragment immediately so it is off the back stack before the gallery
                // reacts to the new profile.
                getFragmentManager().popBackStackImmediate();
                ((CollectionsGalleryFragment) collections).onProfileChanged(profileID);
            }

        }
    };

    @Override
    protected final void onCreate(Bundle arguments, Bundle states) {
        super.onCreate(arguments, states);

        // The parent name is taken from the field if already set, otherwise from saved state, and
        // only then from arguments; the assignment inside the condition stores the state value.
        if (TextUtils.isEmpty(mParentFragment) && TextUtils.isEmpty(mParentFragment =
                states.getString(STATE_PARENT_FRAGMENT, mParentFragment))) {
            mParentFragment = arguments.getString(ARGS_PARENT_FRAGMENT, mParentFragment);
        }
        // Needs a Context, so it runs here in onCreate rather than at field initialisation.
        setColumns();
        mProfilesAdapter = new ProfilesAdapter();
    }
    /**
     * Truncates toward zero: at density 1.5, 10dp gives 15 and 3dp gives 4.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null value means no profile has been chosen; then the list is not loaded and the icon
        // is left unchanged.
        mCurrentProfile = PreferencesManager.getDefaultSharedPreferences(getContext()).
                getString("current_profile",null);

        if (mCurrentProfile != null) {
            // The request is made on every onStart, so the list is reloaded each time the screen
            // becomes visible again.
            requestProfiles();
            // The current profile's picture is "<id>.jpg" directly in the app's files directory.
            final File file = new File(getContext().getFilesDir(), mCurrentProfile + ".jpg");
            if (file.exists()) {
                Glide.with(this)
                        .load(Uri.fromFile(file).toString())
                        .asBitmap()
                        .centerCrop()
                        .override(128,128)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);

                                // Relies on mProfileIcon being set by onCreateWidgets before the
                                // image finishes loading.
                                mProfileIcon.setCompoundDrawablesWithIntrinsicBounds(null, circularBitmapDrawable, null, null);
                            }
                        });
            }
        }
    }

    @Override
    protected final void onSaveState(Bundle bundle) {
        // Restored in onCreate from the saved state before arguments are checked.
        bundle.putString(STATE_PARENT_FRAGMENT, mParentFragment);
        super.onSaveState(bundle);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_profile_option;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.all_background_color;
    }

    @Override
    protected final void onCreateWidgets(View rootView, View.OnClickListener clickListener) {
        super.onCreateWidgets(rootView, clickListener);

        // This button only pops the back stack and sets no result, so onDestroy notifies nobody.
        rootView.findViewById(R.id.collections_curr_prof_btn).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

        // These five buttons use the base class listener, which routes their ids to onClickWidget.
        rootView.findViewById(R.id.profile_fb_btn).
                setOnClickListener(clickListener);
        rootView.findViewById(R.id.profile_rate_app_btn).
                setOnClickListener(clickListener);
        rootView.findViewById(R.id.profile_share_app_btn).
                setOnClickListener(clickListener);
        rootView.findViewById(R.id.profile_show_help_btn).
                setOnClickListener(clickListener);
        rootView.findViewById(R.id.profile_create_btn).
                setOnClickListener(clickListener);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.profiles_collection);
        // Horizontal and not reversed, so profiles run left to right in loader order.
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(mProfilesAdapter);
        mProfileIcon = (TextView) rootView.findViewById(R.id.textView6);

    }

    @Override
    protected final void initSequences(AsyncScheduler.Builder builder) {
        // Declares the sequence id with its loading and confirm steps; startSequence in
        // requestProfiles depends on this registration.
        builder.withSequence(OBTAIN_PROFILES_SEQUENCE, OBTAIN_PROFILES_LOADING,
                OBTAIN_PROFILES_CONFIRM);
    }

    /**
     * A method, to request loading of profiles.
     */
    private void requestProfiles() {
        final Bundle bundle = new Bundle();
        bundle.putString(ProfilesLoader.CURRENT_PROFILE_KEY, mCurrentProfile);
        // The loader reads the current profile from this bundle to leave that profile out of the
        // list; the result comes back through onSequenceCompleted.
        startSequence(OBTAIN_PROFILES_SEQUENCE, bundle);
    }

    @Override
    protected final void onSequenceCompleted(int sequenceId, Bundle data) {
        switch (sequenceId) {
            case OBTAIN_PROFILES_SEQUENCE:
                // The completed data is the bundle built by ProfilesLoader, holding its list under
                // PROFILE_LIST_KEY.
                onProfilesLoaded(data);
                break;
            default:
                super.onSequenceCompleted(sequenceId, data);
                break;
        }
    }

    @Override
    protected final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
        Class<? extends DisposableLoaders.BundleLoader> loaderClass;
        switch (loaderId) {
            // Only this step has its own loader; the confirm step is resolved by the base class.
            case OBTAIN_PROFILES_LOADING:
                Log.d(TAG,"getLoaderClassById: " + loaderId);
                loaderClass = ProfilesLoader.class;
                break;
            default:
                loaderClass = super.getLoaderClassById(loaderId);
                break;
        }
        return loaderClass;
    }

    @Override
    protected void onClickWidget(int id) {
        super.onClickWidget(id);
        switch(id) {
            case R.id.profile_rate_app_btn:
                onClickRate();
                break;
            case R.id.profile_share_app_btn:
                onClickShare();
                break;
            case R.id.profile_show_help_btn:
                // Uses the same pop-then-call pattern as choosing a profile in the list.
                Fragment collections = getFragmentManager().findFragmentByTag("fragment_collectionsgallary");
                if (collections != null) {
                    getFragmentManager().popBackStackImmediate();
                    ((CollectionsGalleryFragment) collections).onClickHelp();
                }
                break;
            case R.id.profile_fb_btn:
                // The social event is logged before the view intent for the page is started.
                Constants.Analytics.logSocial(getApplication(), "FbLike", null);
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = getFacebookPageURL(getContext());
                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);
                break;
            case R.id.profile_create_btn:
                // An empty but non-null bundle is enough to make onDestroy call
                // onOptionsCompleted.
                setResult(new Bundle());
                break;
        }
    }

    /**
     * A callback method to result of loading of profiles.
     * @param data     profiles were obtained.
     */
    private void onProfilesLoaded(Bundle data) {
        // The list is replaced rather than merged, then the adapter is told that all of its data
        // changed.
        mProfiles = data.getStringArrayList(ProfilesLoader.PROFILE_LIST_KEY);
        mProfilesAdapter.notifyDataSetChanged();
    }


    /**
     * Shares text.
     */
    private void onClickShare() {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The shared text is a fixed link.
        final String shareBody = "http://app.example";
        final Bundle params = new Bundle();
        // An event with an empty parameter bundle, logged next to the custom social event.
        FirebaseAnalytics.getInstance(getContext()).logEvent("SHARING", params);
        Constants.Analytics.logSocial(getApplication(), "SendURL", null);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    private String getFacebookPageURL(Context context) {
        String url;
        PackageManager packageManager = context.getPackageManager();
        try {
            // The installed app's versionCode picks which deep link form is used; this threshold
            // is the only switch point.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                url = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                url = "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app package is not installed, so the page opens as a normal web address.
            url = FACEBOOK_URL; //normal web url
        }
        return url;
    }

    /**
     * Provides Dialog
     */
    private void onClickRate() {
       DialogFragment alert = new RateDialog();
        // RateDialog is shown with the activity's framework FragmentManager, because it is an
        // android.app.DialogFragment rather than a support fragment.
        alert.show(getActivity().getFragmentManager(), "RatingDialogFragment");
    }

    // final result
    private Bundle mResult = null;
    /**
     * a method to finish this fragment and transmit a result to parent fragment.
     * @param result     result.
     */
    private void setResult(Bundle result) {
        // Stored for onDestroy to read; popBackStack is asynchronous, so the fragment is destroyed
        // after this method returns.
        mResult = result;
        getFragmentManager().popBackStack();
    }

    /**
     * A life-cycle method, the fragment is being removed.
     */
    @Override
    public void onDestroy() {
        // Runs only after setResult, so leaving through the back button or a list choice delivers
        // no result.
        if (mResult != null) {
            ((CollectionsGalleryFragment) getFragmentManager().
                    findFragmentByTag("fragment_collectionsgallary")).
                    onOptionsCompleted(mResult);
        }
        super.onDestroy();
    }

    private void setColumns() {
        WindowManager wim = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wim != null) {
            wim.getDefaultDisplay().getMetrics(metrics);
            // Span example: 400 px wide gives 2; 720 px at DENSITY_XHIGH gives 3; 1080 px at
            // another density gives 4.
            mSpan = 2;

            mSpan = 2;
            if (metrics.widthPixels >= 480) {
                mSpan = 3;
            }
            if (metrics.widthPixels >= 600 && metrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
                mSpan = 4;
            }
            // Example: 720 px wide with span 3 gives (720 - 8) / 3 - 10 = 237 - 10 = 227.
            mPreviewSize = (metrics.widthPixels - 2 * 4) / mSpan - 10;
        }
    }


    /**
     * Reads the fragment's mProfiles directly, so it must be notified whenever that list is
     * replaced.
     */
    class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.ProfileEmojiHolder> {

        @Override
        public ProfileEmojiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, and then made clickable with the shared selection
            // listener.
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_other_profile, null);
            view.setClickable(true);
            view.setOnClickListener(mNewProfileChecked);
            return new ProfileEmojiHolder(view);
        }

        @Override
        public int getItemCount() {
            return mProfiles.size();
        }

        @Override
        public void onBindViewHolder(final ProfileEmojiHolder holder, int position) {
            // The position tag is what mNewProfileChecked reads to find the tapped profile.
            holder.itemView.setTag(position);
            ViewGroup layout = (ViewGroup) holder.itemView;

            // The item layout's first child is treated as the ImageView, and the position is also
            // stored on it under the prof_pos key.
            final ImageView img = (ImageView) layout.getChildAt(0);
            img.setTag(R.id.prof_pos,position);

            File imgFile = new File(mProfiles.get(position));
                    // If the file is missing, no image load is started for this item.
                    if (imgFile.exists()) {
                        Glide.with(ProfileOptionsFragment.this)
                                .load(Uri.fromFile(imgFile).toString())
                                .asBitmap()
                                .into(new BitmapImageViewTarget(img) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        // Rounds the loaded bitmap into a circle before it is
                                        // shown in the item's image view.
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        img.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    }

        }

        class ProfileEmojiHolder extends RecyclerView.ViewHolder {
            public ProfileEmojiHolder(View itemView) {
                super(itemView);
            }
        }
    }


}
