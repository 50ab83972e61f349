/*
 * Shows a bottom sheet dialog with the share app list, a GIF preview named by the "smile_id"
 * argument and, while the input method is not enabled, a button that opens the keyboard setup
 * wizard. ShareAppsAdapter loads the list and reports load start and finish to the nested
 * Callback, which also receives sheet state changes and handler messages and forwards each to the
 * fragment. A load start posts a delayed message that shows the progress bar only if loading is
 * still running 200 ms later; load finish cancels it, hides the bar and lets the content grow past
 * the initial peek height.
 */
package com.norleria.android.fragments;

import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norleria.android.CollectionsGalleryFragment;
import com.norleria.android.R;
import com.norleria.android.keyboardWizard.setup.SetupWizardActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SharingDialogFragment extends BottomSheetDialogFragment {
    private static final String TAG = "SharingDialogFragment";
    /**
     * One object serves as bottom sheet callback, loader listener and handler callback; it must be
     * declared before mHandler because field initializers run in order.
     */
    private final Callback mCallback = new Callback(this);
    private final Handler mHandler = new Handler(mCallback);
    private ShareAppsAdapter mAdapter = null;
    private ProgressBar mProgressBar = null;
    private LinearLayout mTitle = null;
    private boolean mFullScreen = false;

    public SharingDialogFragment() {
        // Retained across configuration changes, so the adapter made once in onCreate outlives the
        // views, which are rebound in onActivityCreated.
        setRetainInstance(true);
    }

    @Override
    public final void setupDialog(Dialog dialog, int style) {
        dialog.setContentView(R.layout.layout_sharing);

        dialog.findViewById(R.id.kb_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                intent.setClass(SharingDialogFragment.this.getContext(), SetupWizardActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The dialog is dismissed before the wizard starts in a new task; CLEAR_TOP brings
                // an existing wizard forward instead of stacking another.
                SharingDialogFragment.this.dismiss();
                // Start the target activity
                SharingDialogFragment.this.
                        startActivity(intent);
            }
        });

        dialog.findViewById(R.id.kb_button).setVisibility(CollectionsGalleryFragment.isEnabledInputMethod(getContext()) ? View.GONE : View.VISIBLE);

        ((Button)dialog.findViewById(R.id.kb_button)).setCompoundDrawablesWithIntrinsicBounds(android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_keyboard_orange_48dp, getContext().getTheme()), null, null, null);
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar_sharingDialog_title);
        mTitle = (LinearLayout) dialog.findViewById(R.id.title);
        // If the GIF file cannot be read, the stack trace is printed and the dialog still opens
        // without the preview.
        try {
            ((pl.droidsonroids.gif.GifImageView)dialog.findViewById(R.id.smile_id)).setImageDrawable(new pl.droidsonroids.gif.GifDrawable(new File (getContext().getFilesDir(), getArguments().getString("smile_id"))));
        } catch (IOException e) {
            e.printStackTrace();
        }




        // The behavior is taken from the parent of the content layout, the frame the bottom sheet
        // dialog wraps around it.
        final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior
                .from((FrameLayout) dialog.findViewById(R.id.linearLayout_sharingDialog_behavior).getParent());

        behavior.setBottomSheetCallback(mCallback);
        // Peek height and content height both start at the default, so the list stays clipped to
        // the peek area until loading finishes.
        SharingDialogFragment.setupDialogHeight(dialog, R.id.linearLayout_sharingDialog_behavior,
                getBottomSheetDefaultHeight(dialog));
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ShareAppsAdapter(mCallback);
    }

    @Override
    public final void onDestroy() {
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter.bindRecyclerView(this, R.id.recyclerView_sharingDialog_content);
    }

    @Override
    public final void onDestroyView() {
        // Drops a pending progress-bar message so it cannot reach views being torn down; only the
        // view binding ends here, the adapter lives on.
        mHandler.removeMessages(0);
        mAdapter.unbindRecyclerView();
        super.onDestroyView();
    }

    private void onLoadStarted() {
        // Delaying by 200 ms keeps short loads from flashing the progress bar.
        mHandler.sendEmptyMessageDelayed(0, 200);
    }

    private void onLoadFinished() {
        mHandler.removeMessages(0);
        mProgressBar.setVisibility(View.INVISIBLE);

        // The title gets its elevation animator only now, snapped to its current state so it does
        // not animate in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTitle.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R
                    .drawable.sharetitle_all_elevation_small));
            mTitle.getStateListAnimator().jumpToCurrentState();
        }

        SharingDialogFragment.setupViewHeight(getDialog().findViewById(R.id.linearLayout_sharingDialog_behavior), FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private static int getBottomSheetDefaultHeight(@NonNull Dialog dialog) {
        DisplayMetrics metrics = new DisplayMetrics();
        Window window = dialog.getWindow();
        // Without a window the default falls back to MATCH_PARENT.
        if (window == null) { return FrameLayout.LayoutParams.MATCH_PARENT; }
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For a 1920 px tall display: 1920 * 9 / 16 = 1080 px; multiplying first keeps integer
        // division from losing precision.
        return metrics.heightPixels * 9 / 16;
    }

    private static void setupDialogHeight(@NonNull Dialog dialog, @IdRes int parentId, int height) {
        BottomSheetBehavior.from((FrameLayout) dialog.
                findViewById(parentId).
                getParent()).setPeekHeight(height);
        setupViewHeight(dialog.findViewById(parentId), height);
    }

    private static void setupViewHeight(View view, int linearLayoutDefaultHeight) {
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // The view's existing layout params are changed and set again so it requests a new
            // layout.
            params.height = linearLayoutDefaultHeight;
            view.setLayoutParams(params);
        }
    }

    private void onStateChanged(@NonNull View bottomSheet, int newState) {
        // While the progress bar is visible, state changes are ignored, so the sheet neither
        // dismisses nor toggles the title during loading.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (newState) {
            case BottomSheetBehavior.STATE_HIDDEN:
                // Allowing state loss keeps the dismiss from throwing if the state has already
                // been saved.
                dismissAllowingStateLoss();
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                setFullScreen(true);
                break;
            default:
                setFullScreen(false);
                break;
        }
    }

    private void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }

    private void setFullScreen(boolean b) {
        // Only a change of the flag touches the title; activated marks the expanded sheet.
        if (mFullScreen != b) {
            mFullScreen = b;

            if (mTitle == null || mProgressBar == null) { return; }

            mTitle.setActivated(mFullScreen);
        }
    }

    private boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // Only message 0 is handled; returning true keeps the Handler from falling back to its
            // own handleMessage.
            case 0:
                mProgressBar.setVisibility(View.VISIBLE);
                ret = true;
                break;
        }
        return ret;
    }

    private static final class Callback extends BottomSheetBehavior.BottomSheetCallback
            implements RecyclerViewAdapter.OnLoaderListener, Handler.Callback {

        /**
         * Held weakly so a queued message or the sheet holding this callback does not keep a
         * destroyed fragment reachable; calls are dropped once it is collected.
         */
        private final WeakReference<SharingDialogFragment> mFragment;

        Callback(SharingDialogFragment dataFragment) {
            mFragment = new WeakReference<>(dataFragment);
        }

        @Override
        public final void onLoadStarted() {
            SharingDialogFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoadStarted();
            }
        }

        @Override
        public final void onLoadFinished() {
            SharingDialogFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoadFinished();
            }
        }

        @Override
        public final void onStateChanged(@NonNull View bottomSheet, int newState) {
            SharingDialogFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onStateChanged(bottomSheet, newState);
            }
        }

        @Override
        public final void onSlide(@NonNull View bottomSheet, float slideOffset) {
            SharingDialogFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onSlide(bottomSheet, slideOffset);
            }
        }

        @Override
        public final boolean handleMessage(Message msg) {
            SharingDialogFragment fragment = mFragment.get();
            return fragment != null && fragment.handleMessage(msg);
        }
    }
}
