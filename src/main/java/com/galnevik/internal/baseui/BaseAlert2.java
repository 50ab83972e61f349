/*
 * Shows an AppCompat alert dialog from a retained fragment and reports button presses and
 * cancellation to the host activity as result codes. Arguments are merged rather than replaced.
 * onCreate runs the no-argument onCreate hook, then onArgumentsChanged, which calls
 * invalidateContext whenever the bundle changes and also calls invalidateDialog once a dialog
 * exists. Subclasses fill in the dialog through the protected builder hook, and a shared
 * DialogListener routes clicks and the first show back into the fragment. The exitPositive,
 * exitNegative and exitNeutral variants end in exit, which calls Callbacks.onDialogResult on the
 * activity when it implements that interface.
 */
package com.galnevik.internal.baseui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class BaseAlert2 extends AppCompatDialogFragment {
    /**
     * Result codes passed to Callbacks.onDialogResult: cancel and the negative button give -1,
     * neutral gives 0, positive gives 1.
     */
    public static final int ALERT_RESULT_CANCELED = -1;
    public static final int ALERT_RESULT_NEUTRAL = 0;
    public static final int ALERT_RESULT_OK = 1;
    private static final String TAG = "BaseAlert2";
    /**
     * One listener per fragment, handed to the builder hook and installed as the show listener in
     * setupDialog.
     */
    private final DialogListener mDialogListener = new DialogListener(this);
    @Nullable
    private Bundle mArguments = null;

    public BaseAlert2() {
        // The super call is used because the overriding setArguments would dereference the bundle
        // that does not exist yet.
        if (getArguments() == null) {
            // Ensure a non-null arguments bundle is created;
            // Required for setArguments(Bundle bundle)
            //noinspection MissingSuperCall
            super.setArguments(new Bundle());
        }

        // Retained across configuration changes, which is why onDestroyView clears the dismiss
        // message.
        setRetainInstance(true);
    }

    @Override
    public final void setArguments(@NonNull Bundle args) {
        // Keys in args add to or overwrite the existing bundle, and keys absent from args stay;
        // before creation the change is picked up by onCreate instead.
        getArguments().putAll(args);
        if (Reflection.isFragmentCreated(this)) {
            onArgumentsChanged();
        }
    }

    protected void onCreate() {
    }

    protected void invalidateContext() {
    }

    protected void invalidateDialog() {
    }

    @Override
    @NonNull
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a context the plain superclass Dialog is returned and the builder hook is
        // skipped; otherwise getThemeResId (0 by default) picks the theme.
        Context context = getContext();
        return context == null ? super.onCreateDialog(savedInstanceState) : onCreateDialog(
                new AlertDialog.Builder(context, getThemeResId()), mDialogListener).create();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate();
        onArgumentsChanged();
    }

    private void onArgumentsChanged() {
        Bundle args = getArguments();
        // Hooks run only when the arguments differ per Objects.equals from a copy of the last
        // bundle seen; invalidateDialog runs only once a dialog exists.
        if (!Objects.equals(mArguments, args)) {
            // Stored as a copy because setArguments mutates the live bundle in place, so keeping
            // that same object would hide every later change.
            mArguments = new Bundle(args);
            invalidateContext();
            if (getDialog() != null) {
                invalidateDialog();
            }
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Installed again on each setup because DialogListener.onShow removes it after the first
        // show.
        dialog.setOnShowListener(mDialogListener);
        invalidateDialog();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clears the message the dialog sends on dismiss, so tearing down this retained
            // fragment's view does not reach its dismiss handling.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @NonNull
    protected AlertDialog.Builder onCreateDialog(@NonNull AlertDialog.Builder builder, @NonNull DialogListener listener) {
        return builder;
    }

    @StyleRes
    protected int getThemeResId() {
        return 0;
    }

    /**
     * Dispatch keys on getTag(): only a fragment tagged exactly "BaseAlert2" maps the positive,
     * negative and neutral buttons to their exits; other tags and other button values do nothing.
     */
    protected final void onClick(int which, String tag) {
        switch (Objects.toString(getTag())) {
            case TAG:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        exitPositive();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        exitNegative();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        exitNeutral();
                        break;
                }
                break;
        }
    }

    protected void onShow() {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Calls the overridable no-argument exitNegative, so a subclass override also runs on
        // cancel.
        exitNegative();
    }

    protected void exitNegative() {
        exitNegative(null);
    }

    protected final void exitNegative(@Nullable Bundle data) {
        exit(ALERT_RESULT_CANCELED, data);
    }

    protected final void exitPositive() {
        exitPositive(null);
    }

    protected final void exitPositive(@Nullable Bundle data) {
        exit(ALERT_RESULT_OK, data);
    }

    protected void exitNeutral() {
        exitNeutral(null);
    }

    protected final void exitNeutral(Bundle data) {
        exit(ALERT_RESULT_NEUTRAL, data);
    }

    /**
     * The result is dropped when there is no activity or the activity does not implement
     * Callbacks.
     */
    private void exit(int code, @Nullable Bundle data) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof BaseAlert2.Callbacks) {
            ((BaseAlert2.Callbacks) getActivity()).onDialogResult(getTag(), code, data);
        }
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callbacks {
        void onDialogResult(String tag, int code, Bundle data);
    }

    @Keep
    @KeepPublicProtectedClassMembers
    protected static class DialogListener implements DialogInterface.OnShowListener, DialogInterface.OnClickListener, View.OnClickListener {
        /**
         * Weak so that the dialog holding this listener does not keep the fragment reachable; each
         * callback does nothing once the reference is cleared.
         */
        private final WeakReference<BaseAlert2> mBaseDialogFragment;

        DialogListener(BaseAlert2 baseDialogFragment) {
            mBaseDialogFragment = new WeakReference<>(baseDialogFragment);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            BaseAlert2 baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null) {
                baseDialogFragment.onClick(which, baseDialogFragment.getTag());
            }
        }

        @Override
        public final void onClick(View v) {
            BaseAlert2 baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null) {
                baseDialogFragment.onClick(DialogInterface.BUTTON_POSITIVE, baseDialogFragment.getTag());
            }
        }

        @Override
        public final void onShow(DialogInterface dialog) {
            BaseAlert2 baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null) {
                Dialog dialogInstance = baseDialogFragment.getDialog();
                if (dialogInstance != null) {
                    // Removing itself makes onShow fire once per installation, and setupDialog
                    // installs it again.
                    dialogInstance.setOnShowListener(null);
                }
                baseDialogFragment.onShow();
            }
        }
    }
}
