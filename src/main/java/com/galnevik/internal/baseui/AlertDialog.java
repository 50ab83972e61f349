/*
 * Shows a configurable alert dialog whose icon, title, message, up to three buttons and an
 * optional loaded picture are described by a Bundle of arguments. The nested Builder fills that
 * Bundle through chained calls and, in show(), hands it to a new dialog under the fixed TAG. The
 * dialog keeps the Bundle from onCreate, applies the text parts and buttons in onCreateDialog,
 * attaches the picture under the message text in onStart and releases it in onDestroy. Button
 * clicks are mapped to exitPositive, exitNegative or exitNeutral, and any tag other than TAG goes
 * to whatTheDialog.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TextView;

import com.galnevik.internal.baseui.drawables.LoaderDrawable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class AlertDialog extends BaseAlert {
    /**
     * Builder.show() passes this tag to showAllowingStateLoss; onCreateDialog and onClick only
     * handle a dialog whose getTag() equals it.
     */
    static final String TAG = "AlertDialog";

    /**
     * Argument keys shared by Builder, which writes them, and the dialog, which reads them;
     * changing a key on one side alone breaks the lookup.
     */
    private static final String ARG_ICON = "icon";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_ARGS = "title_args";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ARGS = "message_args";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";
    private static final String ARG_PICTURE_SRC = "picture_src";
    private static final String ARG_PICTURE_CFG = "picture_cfg";

    public static Builder create(@NonNull FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    /**
     * Null until onCreate runs; onCreateDialog and onStart read it without a null check, so they
     * rely on onCreate having run first.
     */
    private Bundle mArguments = null;
    /**
     * Set in onStart only when the arguments carry both picture keys, and released in onDestroy.
     */
    private LoaderDrawable mPicture = null;

    /**
     * Public route to the inherited withRequestId, for callers that hold a dialog instance rather
     * than a Builder.
     */
    public final void setRequestId(int requestId) {
        withRequestId(requestId);
    }

    @Override
    protected final void onCreate(Context context, Bundle arguments, Bundle savedInstanceState, String tag) {
        super.onCreate(context, arguments, savedInstanceState, tag);
        mArguments = arguments;
    }

    @Override
    protected final android.support.v7.app.AlertDialog.Builder onCreateDialog(android.support.v7.app.AlertDialog.Builder builder,
                                                                              DialogListener listener,
                                                                              LayoutInflater inflater,
                                                                              String tag) {
        final android.support.v7.app.AlertDialog.Builder result = super.onCreateDialog(builder, listener, inflater, tag);
        switch (getTag()) {
            case TAG: {
                // Each part is applied only when its key is present, so parts the Builder never
                // set are left out of the dialog.
                if (mArguments.containsKey(ARG_ICON)) {
                    builder.setIcon(mArguments.getInt(ARG_ICON));
                }
                if (mArguments.containsKey(ARG_TITLE)) {
                    // A title id of 0 marks a literal string from withTitle(String), stored under
                    // ARG_TITLE_ARGS; a non-zero id is formatted with the stored Object[], e.g.
                    // withTitle(id, 3) leads to getString(id, new Object[]{3}).
                    if (mArguments.containsKey(ARG_TITLE_ARGS)) {
                        final int titleId = mArguments.getInt(ARG_TITLE);
                        if (titleId == 0) {
                            builder.setTitle(mArguments.getString(ARG_TITLE_ARGS));
                        } else {
                            builder.setTitle(getString(titleId, (Object[]) mArguments.getSerializable(ARG_TITLE_ARGS)));
                        }
                    } else {
                        // Builder always writes ARG_TITLE_ARGS together with ARG_TITLE, so this
                        // plain lookup is reached only for arguments assembled some other way.
                        builder.setTitle(getString(mArguments.getInt(ARG_TITLE)));
                    }
                }
                if (mArguments.containsKey(ARG_MESSAGE)) {
                    // Same id-0 convention as the title: 0 means the message text itself is stored
                    // under ARG_MESSAGE_ARGS.
                    if (mArguments.containsKey(ARG_MESSAGE_ARGS)) {
                        final int messageId = mArguments.getInt(ARG_MESSAGE);
                        if (messageId == 0) {
                            builder.setMessage(mArguments.getString(ARG_MESSAGE_ARGS));
                        } else {
                            builder.setMessage(getString(messageId, (Object[]) mArguments.getSerializable(ARG_MESSAGE_ARGS)));
                        }
                    } else {
                        builder.setMessage(getString(mArguments.getInt(ARG_MESSAGE)));
                    }
                }
                // All three buttons share the dialog listener, and each click comes back through
                // onClick with its DialogInterface button constant.
                if (mArguments.containsKey(ARG_POSITIVE)) {
                    builder.setPositiveButton(mArguments.getInt(ARG_POSITIVE), listener);
                }
                if (mArguments.containsKey(ARG_NEGATIVE)) {
                    builder.setNegativeButton(mArguments.getInt(ARG_NEGATIVE), listener);
                }
                if (mArguments.containsKey(ARG_NEUTRAL)) {
                    builder.setNeutralButton(mArguments.getInt(ARG_NEUTRAL), listener);
                }
                break;
            }
            default:
                whatTheDialog(getTag());
                break;
        }
        return result;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Looks up the framework message TextView in the dialog window; with no window or no such
        // view the picture is not shown.
        final Window window = getDialog().getWindow();
        if (window != null) {
            final TextView textView = (TextView) window.findViewById(android.R.id.message);
            if (textView != null) {
                // The picture needs both the source URI and the loader config from withPicture;
                // either one alone is ignored.
                if (mArguments.containsKey(ARG_PICTURE_SRC) && mArguments.containsKey(ARG_PICTURE_CFG)) {
                    // The drawable is configured from the XML resource and given the TextView's
                    // id, placed below the text as the bottom compound drawable, and only then
                    // given the URI, as a string, to load.
                    mPicture = LoaderDrawable.createFromXml(getResources(), mArguments.getInt(ARG_PICTURE_CFG), null,
                                                            textView.getId());
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mPicture);
                    mPicture.load(mArguments.getParcelable(ARG_PICTURE_SRC).toString());
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // mPicture stays null when no picture was shown, hence the check; it is released before
        // super.onDestroy runs.
        if (mPicture != null) {
            mPicture.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onClick(int which, String tag) {
        super.onClick(which, tag);
        switch (getTag()) {
            case TAG: {
                // Maps the DialogInterface button constants to the inherited exit methods; any
                // other value goes to whatTheButton.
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
                    default:
                        whatTheButton(which);
                        break;
                }
                break;
            }
            default:
                whatTheDialog(getTag());
                break;
        }
    }

    /**
     * Collects dialog parts into one Bundle; each with-method overwrites the earlier value for its
     * key, so the last call wins.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {
        @NonNull
        private final FragmentManager mFragmentManager;
        private final Bundle mArguments = new Bundle();
        /**
         * -1 means no request id; show() passes the id on only when it differs, so -1 itself can
         * never be used as a request id.
         */
        private int mRequestId = -1;

        private Builder(@NonNull FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder withRequestId(int requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder withIcon(@DrawableRes int resId) {
            mArguments.putInt(ARG_ICON, resId);
            return this;
        }

        /**
         * Stores the string id plus the format args; with no args an empty Object[] is stored, so
         * onCreateDialog still takes the formatting path.
         */
        public Builder withTitle(@StringRes int resId, Object... args) {
            mArguments.putInt(ARG_TITLE, resId);
            mArguments.putSerializable(ARG_TITLE_ARGS, args);
            return this;
        }

        public Builder withMessage(@StringRes int resId, Object... args) {
            mArguments.putInt(ARG_MESSAGE, resId);
            mArguments.putSerializable(ARG_MESSAGE_ARGS, args);
            return this;
        }

        /**
         * Stores id 0 as a marker and the text itself in the args slot, which onCreateDialog reads
         * back with getString.
         */
        public Builder withTitle(@NonNull String title) {
            mArguments.putInt(ARG_TITLE, 0);
            mArguments.putSerializable(ARG_TITLE_ARGS, title);
            return this;
        }

        public Builder withMessage(@NonNull String message) {
            mArguments.putInt(ARG_MESSAGE, 0);
            mArguments.putSerializable(ARG_MESSAGE_ARGS, message);
            return this;
        }

        /**
         * Both values are read in onStart: loaderRes configures the LoaderDrawable, and the string
         * form of the URI is what gets loaded.
         */
        public Builder withPicture(@NonNull Uri uri, @XmlRes int loaderRes) {
            mArguments.putParcelable(ARG_PICTURE_SRC, uri);
            mArguments.putInt(ARG_PICTURE_CFG, loaderRes);
            return this;
        }

        public Builder withPositiveButton(@StringRes int resId) {
            mArguments.putInt(ARG_POSITIVE, resId);
            return this;
        }

        public Builder withNegativeButton(@StringRes int resId) {
            mArguments.putInt(ARG_NEGATIVE, resId);
            return this;
        }

        public Builder withNeutralButton(@StringRes int resId) {
            mArguments.putInt(ARG_NEUTRAL, resId);
            return this;
        }

        /**
         * Each call creates a new dialog from this Builder's Bundle and shows it with
         * showAllowingStateLoss under TAG.
         */
        public final void show() {
            final AlertDialog alertDialog = (AlertDialog) new AlertDialog().withArguments(mArguments);
            if (mRequestId != -1) {
                alertDialog.withRequestId(mRequestId);
            }
            alertDialog.showAllowingStateLoss(mFragmentManager, AlertDialog.TAG);
        }
    }
}
