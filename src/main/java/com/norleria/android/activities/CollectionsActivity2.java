/*
 * Handles the launcher intent by adding a centered, tinted ImageView to the content view and
 * loading an animated GIF into it through Glide, with each frame painted over by a bitmap from the
 * app's assets. handleIntent passes ACTION_MAIN to onMainAction along with the current mode. The
 * class also wires a loader sequence keyed by CHECK_FOR_SETUP. getLoaderClassById maps that id to
 * SetupStateLoader, and handleAction handles its obtain-config step. The completion and failure
 * callbacks swallow that sequence and pass every other id to the superclass.
 */
package com.norleria.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.norleria.android.R;
import com.norleria.android.provider.NorleRiaContract;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.DisposableLoaders;

import java.io.IOException;
import java.io.InputStream;

import jp.wasabeef.glide.transformations.MaskTransformation;

public final class CollectionsActivity2 extends BaseAppActivity {
    /**
     * Serves both as the loader id in getLoaderClassById and as the sequence id in handleAction
     * and the completion and failure callbacks.
     */
    private static final int CHECK_FOR_SETUP = 0;
    /**
     * Action ids inside the CHECK_FOR_SETUP sequence. handleAction matches only
     * CHECK_FOR_SETUP_OBTAIN_CONFIG, so action 0 falls through to the superclass.
     */
    private static final int CHECK_FOR_SETUP_LOAD_STATE = 0;
    private static final int CHECK_FOR_SETUP_OBTAIN_CONFIG = 1;
    private static final String TAG = "Collections Activity";

    /**
     * Returns true only for ACTION_MAIN; any other action, or none, returns false.
     */
    @Override
    protected final boolean handleIntent(@NonNull Intent intent, int mode) {
        boolean result = false;

        // A switch on a null String throws NullPointerException, so a missing action is returned
        // as false before the switch.
        final String action = intent.getAction();
        if (action == null) {
            return result;
        }
        switch(action) {
        case Intent.ACTION_MAIN: {
            onMainAction(intent, mode);
            result = true;
            break;
        }

        default:
            break;
        }

        return result;
    }

    /**
     * Only ON_CREATE builds the view; other modes do nothing.
     */
    private void onMainAction(@NonNull Intent intent, int mode) {
        switch(mode) {
        case IntentMode.ON_CREATE: {
            Log.d(TAG, "onMainAction: " + findViewById(android.R.id.content));
            // WRAP_CONTENT with Gravity.CENTER keeps the ImageView at the size of its image,
            // centered in the content view.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            final ImageView iv = new ImageView(this);
            // The color is ARGB with alpha 0x77 (119 of 255, about 47% opaque), so the background
            // is translucent behind the GIF.
            iv.setBackgroundColor(Color.parseColor("#77336699"));
            iv.setLayoutParams(layoutParams);

            ((ViewGroup)findViewById(android.R.id.content)).addView(iv);

            // This one pool supplies the output bitmap for each frame and takes it back through
            // BitmapResource.obtain, so frames of the same size and config can reuse buffers.
            final BitmapPool bitmapPool = Glide.get(this).getBitmapPool();

            final Paint sMaskingPaint = new Paint();
            sMaskingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            // Both the memory cache and the disk cache are bypassed, so every load fetches and
            // decodes the GIF anew. transformFrame runs the override below on the GIF's frames.
            Glide.with(this)
                    .load(Uri.parse("http://media.example/out/17128/19/07/1479928207_133891_3_1.gif"))
                    .asGif()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transformFrame(new MaskTransformation(this, R.drawable.ic_add_profile) {
                        @Override
                        public Resource<Bitmap> transform(Resource<Bitmap> frame, int outWidth, int outHeight) {
                            // The size comes from the decoded frame, not from outWidth and
                            // outHeight. For example, a 320x240 frame yields a 320x240 ARGB_8888
                            // output.
                            final Bitmap frameBitmap = frame.get();
                            final int width = frameBitmap.getWidth();
                            final int height = frameBitmap.getHeight();
                            // The pool returns null when it holds no bitmap of that size and
                            // config, and a new bitmap is allocated in that case.
                            final Bitmap output = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
                            Bitmap result = null;
                            if (output == null)
                                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            else result = output;

                            Bitmap bmp = null;
                            try {
                                // The asset is opened and decoded again for every frame, and the
                                // stream is closed right after decoding.
                                final InputStream open = getAssets().open("logo_mask.png");
                                bmp = BitmapFactory.decodeStream(open);
                                open.close();
                            } catch (IOException ignored) {
                            }
                            Log.d(TAG, "transform: " + frameBitmap.getWidth() + " " + frameBitmap.getDensity());
                            Log.d(TAG, "transform: " + bmp.getWidth() + " " + bmp.getDensity());
                            // The order of drawing matters: the frame goes first and the asset
                            // bitmap second, so the asset covers the frame wherever it is opaque.
                            // Both are drawn unscaled from the top-left corner.
                            final Canvas canvas = new Canvas(result);
                            canvas.drawBitmap(frameBitmap, 0f, 0f, null);
                            canvas.drawBitmap(bmp, 0f, 0f, null);

                            // Wrapping the bitmap with the pool lets Glide return it to the pool
                            // when the resource is released.
                            return BitmapResource.obtain(result, bitmapPool);
                        }
                    })
                    .into(iv);

            getContentResolver().acquireContentProviderClient(NorleRiaContract.CONTENT_URI);

            new Thread(new Runnable() {
                @Override
                public void run() {

                }
            }).start();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Loader ids map to loader classes: CHECK_FOR_SETUP gets SetupStateLoader, and any other id is
     * resolved by the base class.
     */
    @Override
    protected final Class<? extends DisposableLoaders.BundleLoader> getLoaderClassById(int loaderId) {
        switch(loaderId) {
        case CHECK_FOR_SETUP: {
            return SetupStateLoader.class;
        }

        default:
            return super.getLoaderClassById(loaderId);
        }
    }

    /**
     * Dispatches one step of a scheduled sequence, first by sequence id and then by action id. The
     * boolean comes from onCheckSetupObtainConfig for the one matched step and from the superclass
     * otherwise.
     */
    @Override
    protected final boolean handleAction(int sequenceId, int actionId, Bundle data) throws AsyncScheduler.AsyncSchedulerException {
        switch(sequenceId) {
        case CHECK_FOR_SETUP: {
            switch(actionId) {
            case CHECK_FOR_SETUP_OBTAIN_CONFIG: {
                return onCheckSetupObtainConfig(data);
            }

            default:
                return super.handleAction(sequenceId, actionId, data);
            }
        }

        default:
            return super.handleAction(sequenceId, actionId, data);
        }
    }

    @Override
    protected final void onSequenceCompleted(int sequenceId, Bundle data) {
        // The completion of CHECK_FOR_SETUP is consumed here with no action, so the superclass
        // never receives it.
        switch(sequenceId) {
        case CHECK_FOR_SETUP: {
            break;
        }

        default:
            super.onSequenceCompleted(sequenceId, data);
        }
    }

    @Override
    protected final void onSequenceFailed(int sequenceId, int actionId, Bundle data) {
        // A failure of CHECK_FOR_SETUP is swallowed the same way, and only other sequences reach
        // the superclass.
        switch(sequenceId) {
        case CHECK_FOR_SETUP: {
            break;
        }

        default:
            super.onSequenceFailed(sequenceId, actionId, data);
        }
    }

    /**
     * Returns true whatever the bundle holds.
     */
    private boolean onCheckSetupObtainConfig(@NonNull Bundle data) {
        return true;
    }

    private void onCheckSetupCompleted() {
    }

    private void onCheckSetupFailed() {
    }

    /**
     * Background loader for the CHECK_FOR_SETUP id: it stops if the load was canceled, and
     * otherwise it produces an empty result.
     */
    private static final class SetupStateLoader extends DisposableLoaders.BundleLoader {
        public SetupStateLoader(Context context, Bundle arguments) {
            super(context, arguments);
        }

        @Override
        protected @NonNull
        final Bundle loadInBackground(Bundle bundle) {
            // Throws if the load has already been canceled, which ends the load instead of
            // returning a bundle.
            getCancellationSignal().throwIfCanceled();

            // Bundle.EMPTY is a shared, unmodifiable bundle, so whoever receives it must not put
            // values into it.
            return Bundle.EMPTY;
        }
    }
}
