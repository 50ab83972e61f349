/*
 * DialogFragment base that builds an AlertDialog through an overridable hook and reports how it
 * closed to the hosting activity. Its arguments are one bundle it owns, holding a request id, a
 * state bundle and the caller's own arguments nested under KEY_ARGUMENTS; onCreate hands the
 * nested parts to the subclass hook. Clicks and the first show reach the subclass through
 * DialogListener, and each exit method sets a result code and data before exit calls
 * Callbacks.onDialogResult on the activity. showAllowingStateLoss adds the fragment with a commit
 * that tolerates state loss.
 */
package com.galnevik.internal.baseui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseAlert extends DialogFragment
{
    /**
     * Result codes passed to Callbacks.onDialogResult; a cancelled dialog yields
     * ALERT_RESULT_CANCELED through onCancel.
     */
    public static final int ALERT_RESULT_NEUTRAL = 0;

    public static final int ALERT_RESULT_OK = 1;

    public static final int ALERT_RESULT_CANCELED = -1;

    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    private static final boolean LOG_DEBUG = false;

    private static final String TAG = BaseAlert.class.getSimpleName();

    private static final String LOG_FORMAT_WHAT_THE_DIALOG = "What the dialog: %s?";

    private static final String LOG_FORMAT_WHAT_THE_BUTTON = "What the button: %d?";

    private static final String FIELD_NAME_DISMISSED = "mDismissed";

    private static final String FIELD_NAME_SHOWN_BY_ME = "mShownByMe";

    private static final String FIELD_NAME_VIEW_DESTROYED = "mViewDestroyed";

    private static final String FIELD_NAME_BACK_STACK_ID = "mBackStackId";

    public static final String KEY_REQUEST_ID = "request_id";

    private static final int DEFAULT_REQUEST_ID = 0;

    private static final String KEY_STATE = "state";

    protected static final String KEY_ARGUMENTS = "arguments";

    /**
     * Created once per fragment, so the listener handed to the builder and the one set in
     * setupDialog are the same object.
     */
    private final DialogListener mDialogListener = new DialogListener(this);

    private int mResultCode = ALERT_RESULT_CANCELED;

    private Bundle mResultData = null;

    private Context mApplicationContext = null;

    /**
     * Retains the instance across configuration changes and seeds the arguments with an empty
     * state bundle, which setArguments later uses to tell this fragment's own bundle from caller
     * arguments.
     */
    public BaseAlert()
    {
        super();

        setRetainInstance(true);
        if (super.getArguments() == null)
        {
            super.setArguments(new Bundle());
        }
        super.getArguments().putBundle(KEY_STATE, new Bundle());
    }

    /**
     * Written into the outer bundle, not the nested caller arguments, so withArguments with an
     * ordinary bundle leaves it in place.
     */
    protected final BaseAlert withRequestId(final int requestId)
    {
        super.getArguments().putInt(KEY_REQUEST_ID, requestId);

        return this;
    }

    protected final BaseAlert withArguments(final Bundle arguments)
    {
        setArguments(arguments);

        return this;
    }

    /**
     * Caller arguments are nested, so they never replace the request id or the state bundle. A
     * null value is stored as null under KEY_ARGUMENTS. The outer bundle itself, which the
     * framework hands back when it recreates the fragment, is taken whole.
     */
    @Override
    public final void setArguments(final Bundle args)
    {
        if (args != null && args.containsKey(KEY_STATE))
        {
            super.setArguments(args);
        }
        else
        {
            super.getArguments().putBundle(KEY_ARGUMENTS, args);
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog;
        
        // Without an activity there is nothing to build against, so a plain Dialog from
        // DialogFragment is returned and the subclass hook is skipped.
        final Activity activity = getActivity();
        if (activity != null)
        {
            final AlertDialog.Builder builder = onCreateDialog(new AlertDialog.Builder(activity), mDialogListener, activity.getLayoutInflater(), getTag());
            dialog = builder.create();
        }
        else
        {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        
        return dialog;
    }

    /**
     * Subclasses add title, buttons or view; passing the listener as a button's click handler
     * routes clicks to onClick(which, tag).
     */
    protected AlertDialog.Builder onCreateDialog(final AlertDialog.Builder builder, final DialogListener listener, final LayoutInflater inflater, final String tag)
    {
        return builder;
    }

    protected void onClick(final int which, final String tag)
    {
    }

    protected void onShow()
    {
    }

    @Override
    public final void onAttach(final Context context)
    {
        super.onAttach(context);
        // Only the first attached context is kept, as its application context, so it outlives the
        // activity of a retained fragment.
        if (mApplicationContext == null)
        {
            mApplicationContext = context.getApplicationContext();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Gets the caller's arguments, null when none were set, and the state bundle stored in the
        // arguments, where a subclass can keep values that travel with the arguments.
        onCreate(mApplicationContext, super.getArguments().getBundle(KEY_ARGUMENTS),  super.getArguments().getBundle(KEY_STATE), getTag());
    }

    @Override
    public final void onDestroyView()
    {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null)
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void setupDialog(final Dialog dialog, final int style)
    {
        super.setupDialog(dialog, style);

        dialog.setOnShowListener(mDialogListener);
    }

    protected void onCreate(final Context applicationContext, final Bundle arguments, final Bundle savedState, final String tag)
    {
    }

    /**
     * Sets DialogFragment's private show flags by reflection around an add transaction committed
     * with commitAllowingStateLoss, so the dialog can be shown after the host saved its state; the
     * commit's back stack id is stored in mBackStackId and returned.
     */
    public final int showAllowingStateLoss(final FragmentManager manager, final String tag)
    {
        Reflection.setPrivateField(this, FIELD_NAME_DISMISSED, false);
        Reflection.setPrivateField(this, FIELD_NAME_SHOWN_BY_ME, true);

        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);

        Reflection.setPrivateField(this, FIELD_NAME_VIEW_DESTROYED, false);

        final int backStackId = transaction.commitAllowingStateLoss();
        Reflection.setPrivateField(this, FIELD_NAME_BACK_STACK_ID, backStackId);

        return backStackId;
    }

    protected static void whatTheButton(final int which)
    {
    }

    protected static void whatTheDialog(final String tag)
    {
    }

    /**
     * Sends the result only to an activity that implements Callbacks; with no activity or another
     * host it is dropped.
     */
    private final void exit()
    {
        final Activity activity = getActivity();
        if (activity != null)
        {
            if (activity instanceof Callbacks)
            {
                final int requestId;
                // A dialog shown without withRequestId reports DEFAULT_REQUEST_ID, 0.
                if (super.getArguments().containsKey(KEY_REQUEST_ID))
                {
                    requestId = super.getArguments().getInt(KEY_REQUEST_ID);
                }
                else
                {
                    requestId = DEFAULT_REQUEST_ID;
                }
                ((Callbacks) getActivity()).onDialogResult(requestId, mResultCode, mResultData);
            }
        }
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Cancelling reports ALERT_RESULT_CANCELED with null data.
        super.onCancel(dialog);
        exitNegative();
    }

    protected final void exitNegative()
    {
        exitNegative(null);
    }

    protected final void exitNegative(final Bundle data)
    {
        mResultCode = ALERT_RESULT_CANCELED;
        mResultData = data;

        exit();
    }

    protected final void exitPositive()
    {
        exitPositive(null);
    }

    protected final void exitPositive(final Bundle data)
    {
        mResultCode = ALERT_RESULT_OK;
        mResultData = data;

        exit();
    }

    protected final void exitNeutral()
    {
        exitNeutral(null);
    }

    protected final void exitNeutral(final Bundle data)
    {
        mResultCode = ALERT_RESULT_NEUTRAL;
        mResultData = data;

        exit();
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public interface Callbacks
    {
        /**
         * request is the id from withRequestId or 0, result one of the ALERT_RESULT codes, and
         * data whatever the exit method received, null for the no-argument forms.
         */
        void onDialogResult(final int request, final int result, final Bundle data);
    }

    @Keep
    @KeepPublicProtectedClassMembers
    protected static class DialogListener implements DialogInterface.OnShowListener, DialogInterface.OnClickListener, View.OnClickListener
    {
        /**
         * Held weakly so the dialog's listeners do not keep the fragment reachable; each callback
         * does nothing once it is gone.
         */
        private final WeakReference<BaseAlert> mBaseDialogFragment;

        DialogListener(final BaseAlert baseDialogFragment)
        {
            mBaseDialogFragment = new WeakReference<>(baseDialogFragment);
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which)
        {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null)
            {
                baseDialogFragment.onClick(which, baseDialogFragment.getTag());
            }
        }

        /**
         * A View click, as from a custom button, is reported as the positive button.
         */
        @Override
        public final void onClick(final View v)
        {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null)
            {
                baseDialogFragment.onClick(DialogInterface.BUTTON_POSITIVE, baseDialogFragment.getTag());
            }
        }

        @Override
        public final void onShow(final DialogInterface dialog)
        {
            final BaseAlert baseDialogFragment = mBaseDialogFragment.get();
            if (baseDialogFragment != null)
            {
                final Dialog dialogInstance = baseDialogFragment.getDialog();
                if (dialogInstance != null)
                {
                    // The show listener is removed on first show, so onShow runs once even if the
                    // same dialog is shown again.
                    dialogInstance.setOnShowListener(null);
                }
                baseDialogFragment.onShow();
            }
        }
    }
}
