/*
 * A RelativeLayout that acts as the keyboard: it shows a grid of GIF files from the app's files
 * directory and, on tap, sends the chosen file to the editor app with an ACTION_SEND intent aimed
 * at that app's package. The service supplies the window token and the editor package through
 * attachToken and setEditorPackageName. The token is used only by the next button, to switch back
 * to the last input method. Clicks go through a weakly held Callback that onFinishInflate wires
 * and close unwires. init() must run after inflation, because it looks up the grid and sizes its
 * columns from the display.
 */
package com.norleria.android.keyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norleria.android.CollectionsGalleryFragment;
import com.norleria.android.R;
import com.galnevik.internal.baseui.PreferencesManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public final class KeyboardView extends RelativeLayout implements Closeable, View.OnClickListener {

    private static final String TAG = "KeyboardView";
    static final String COLLECTIONS_DIR_NAME = "smiles_collections";
    @NonNull
    private final Callback mCallback;
    @Nullable
    private ImageButton mNextButton = null;
    @Nullable
    private IBinder mToken = null;
    @Nullable
    private String mEditorPackageName = null;
    @NonNull
    private InputMethodManager mInputMethodManager;
    private RecyclerView mSmileGrid;
    /**
     * Column count; stays 1 until setColumns runs.
     */
    private int mSpan = 1;
    /**
     * Column width in pixels, halved as the Glide target size; stays 0 if no window manager is
     * found.
     */
    private int mPreviewSize;

    public KeyboardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mCallback = new Callback(this);

        init(context, attrs, defStyle, R.style.Widget_BeeEmoji_KeyboardView);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KeyboardView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs, defStyleAttr, defStyleRes);

        mCallback = new Callback(this);
    }

    public KeyboardView(final Context context) {
        this(context, null);
    }

    public KeyboardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    private void init(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle, final int defRes) {
        final Resources.Theme theme = context.getTheme();
        @SuppressLint("ResourceType") final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyle, defRes);
        a.recycle();

        // Kept for onClick, which needs it to switch input methods.
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

     final void init() {
        // Logs one analytics event each time input starts.
        FirebaseAnalytics.getInstance(getContext()).logEvent("OPEN_KEYBOARD", new Bundle());
        setColumns();

        mSmileGrid = findViewById(R.id.keyboard_grid);
        // mSpan was just set by setColumns, so that call must come first.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), mSpan);
        mSmileGrid.setLayoutManager(layoutManager);
        // A fresh adapter re-lists the directory, so files added since the last start appear.
        FullCollectionAdapter adapter = new FullCollectionAdapter();
        mSmileGrid.setAdapter(adapter);
    }

    // Picks the grid column count and preview size from the screen width.
    private void setColumns() {
        WindowManager wm =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);

            mSpan = 1;
            // Screens 480 pixels wide or more start at 3 columns.
            if (outMetrics.widthPixels >= 480) {
                mSpan = 3;
            }
            // From 720 pixels the count rises to 4, except at exactly XHIGH density, which stays
            // at 3.
            if (outMetrics.widthPixels >= 720 && outMetrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
                mSpan = 4;
            }
            // Every branch gets one more column: 1080 pixels at 480 dpi gives 4 then 5, while 720
            // pixels at XHIGH gives 3 then 4.
            mSpan++;
            // Subtracts 8 pixels before dividing: (1080 - 8) / 5 = 214, and (720 - 8) / 4 = 178.
            mPreviewSize = (outMetrics.widthPixels - 8) / mSpan;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(TAG, "onLayout() called with: changed = [" + changed + "], l = [" + l + "], t = [" + t + "], r = [" + r + "], b = [" + b + "]");
    }

    @Override
    public final void close() {
        // The null check makes a second close harmless.
        if (mNextButton != null) {
            mNextButton.setOnClickListener(null);
            mNextButton = null;
        }
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        mNextButton = findViewById(R.id.keyboardview_action_next);
        // The layout must contain the next button; inflating one without it fails at once.
        if (mNextButton == null) {
            throw new IllegalStateException();
        }
        mNextButton.setOnClickListener(mCallback);
    }

    final void attachToken(@Nullable final IBinder token) {
        mToken = token;
    }

    final void setEditorPackageName(@Nullable final String editorPackageName) {
        mEditorPackageName = editorPackageName;
    }

    @Override
    public void onClick(@NonNull final View v) {
        switch (v.getId()) {
            case R.id.keyboardview_action_next:
                // The token is null until the service attaches one, so taps before that are
                // ignored.
                if (mToken != null) {
                    mInputMethodManager.switchToLastInputMethod(mToken);
                }
                break;
        }
    }

    private class FullCollectionAdapter extends RecyclerView.Adapter<FullCollectionAdapter.IconViewHolder> {
        /**
         * Result of listFiles, which is null when the directory cannot be listed; getItemCount and
         * onBindViewHolder both allow for that.
         */
        File[] currentIconsSet;
        int mCollectionNum = 0;
        private OnClickListener mEmojiClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position indexes the same array that onBindViewHolder draws from, so
                // the tapped cell maps to its file.
                int itemPosition = mSmileGrid.getChildAdapterPosition(view);
                File emojiFile = currentIconsSet[itemPosition];
                Uri shareUri = null;
                boolean isGif;
                boolean shouldExternal;
                // Chooses, per editor package, whether the GIF or a JPEG frame is shared and whether
                // the file goes to external storage with a file:// URI. Any other package gets the
                // GIF through the FileProvider.
                switch (mEditorPackageName) {
                    case "com.facebook.orca":
                        isGif = true;
                        shouldExternal = false;
                        break;
                    case "com.viber.voip":
                    case "com.tencent.mm":
                    case "com.whatsapp":
                        isGif = true;
                        shouldExternal = true;
                        break;
                    case "com.vkontakte.android":
                        isGif = false;
                        shouldExternal = true;
                        break;
                    default:
                        isGif = true;
                        shouldExternal = false;
                }
                // Both modes pass the file name; getShareUri looks it up in the files directory.
                shareUri = CollectionsGalleryFragment.getShareUri(getContext(), emojiFile.getName(), isGif, shouldExternal);

                // A null URI means nothing is sent and no permission is granted.
                if (shareUri != null) {

                    // NEW_TASK is needed because the view was inflated from the application
                    // context, not an activity.
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setPackage(mEditorPackageName)
                            .putExtra(Intent.EXTRA_STREAM, shareUri)
                            .putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_text))
                            .setDataAndTypeAndNormalize(shareUri, CollectionsGalleryFragment.getContentType(isGif));
                    // Grants read access directly to the target package as well as through the
                    // intent flag.
                    getContext().grantUriPermission(mEditorPackageName, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // An editor app that takes no such share gets nothing.
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, e);
                    }
                }
            }
        };

        public FullCollectionAdapter() {
            // The stored profile name is the file-name prefix that selects this profile's GIFs.
            String currentProfile = PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null);
            File filesDir = getContext().getFilesDir();
            // With profile "p1" the pattern is "p1*.gif", which matches "p1_smile.gif" but not
            // "p2_smile.gif" or "p1_smile.jpg".
            FileFilter fileFilter = new WildcardFileFilter(currentProfile + "*" + ".gif");
            currentIconsSet = filesDir.listFiles(fileFilter);
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.icons_element, parent, false);
            v.setOnClickListener(mEmojiClick);
            return new IconViewHolder(v);
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            // Skips loading when nothing was listed; getItemCount is then 0 and this method is not
            // reached.
            if (currentIconsSet != null && currentIconsSet.length > 0) {
                Glide.with(holder.itemView.getContext())
                        .load(currentIconsSet[position]).asGif()
                        .crossFade()
                        .centerCrop()

                        .override(mPreviewSize / 2, mPreviewSize / 2)

                        .into((ImageView) holder.itemView);
            }
        }

        @Override
        public int getItemCount() {
            // A null listing shows an empty grid rather than failing.
            return currentIconsSet != null ? currentIconsSet.length : 0;
        }

        class IconViewHolder extends RecyclerView.ViewHolder {
            public IconViewHolder(View v) {
                super(v);
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the outer view; the weak field is its only link.
     */
    private static final class Callback implements View.OnClickListener {
        @NonNull
        private final WeakReference<KeyboardView> mKeyboardView;

        Callback(@NonNull final KeyboardView keyboardView) {
            mKeyboardView = new WeakReference<>(keyboardView);
        }

        @Override
        public final void onClick(@NonNull final View v) {
            final KeyboardView keyboardView = mKeyboardView.get();
            // If the view has been collected the click is dropped.
            if (keyboardView == null) {
                return;
            }
            keyboardView.onClick(v);
        }
    }
}
