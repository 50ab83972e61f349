/*
 * Wraps a two-layer TransitionDrawable so its content can be swapped either with a cross-fade or
 * at once, optionally pinned to a fixed size that is centered in whatever bounds are given.
 * setDrawable puts new content in layer 1 and then either starts the transition or settles both
 * layers on it straight away. While a fade runs, draw checks whether the transition invalidated
 * itself during the frame; the first frame without that counts as the end, and resetState copies
 * layer 1 into layer 0 and rewinds the transition so the next change fades from what is shown. The
 * inner drawable's invalidation and scheduling reach the wrapper through the nested Callback, and
 * most other Drawable calls go straight to the inner drawable.
 */
package com.galnevik.internal.baseui.drawables;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class WrapperDrawable extends Drawable {
    private static final String TAG = "WrapperDrawable";

    /**
     * Routes the transition drawable's invalidate and schedule calls to the wrapper's private
     * methods; it holds a strong reference back to the wrapper.
     */
    @NonNull
    private final WrapperDrawable.Callback mCallback;

    //set when the transition drawable invalidated itself since the last draw,
    //i.e. the transition is still running.
    private boolean mIsTransitionFrame;

    //true while a started transition is being tracked, so that the state can be reset once it ends.
    private boolean mTransitionDetecting;

    /**
     * Null when no size was given; bounds then pass through unchanged and getWidth and getHeight
     * return 0.
     */
    @Nullable
    private final Rect mFixedSize;
    /**
     * Cross-fade length handed to startTransition on every smooth setDrawable.
     */
    private final int mDuration;
    /**
     * Layer 0 holds what was shown before a change and layer 1 the newest content; after
     * resetState both hold the same drawable.
     */
    private final TransitionDrawable mDrawable;

    //transparent placeholder used when no content is set.
    @NonNull
    private final ColorDrawable mStubDrawable;

    /**
     * Creates a wrapper around a cross-fading transition drawable.
     *
     * @param size     optional fixed size; when set, the drawable is centered inside its bounds
     * @param duration transition duration in milliseconds
     */
    public WrapperDrawable(@Nullable Point size, int duration) {
        super();
        mCallback = new Callback(this);
        mStubDrawable = new ColorDrawable(Color.TRANSPARENT);
        mIsTransitionFrame = false;
        mTransitionDetecting = false;
        //left/top hold the width/height, right/bottom hold their halves
        mFixedSize = size != null
                ? new Rect(size.x, size.y, size.x / 2, size.y / 2)
                : null;
        mDuration = duration;
        // Both layers start as the transparent stub. This is built before the super.setBounds call
        // below because that call can reach onBoundsChange, which forwards to this field.
        mDrawable = new TransitionDrawable(new Drawable[]{mStubDrawable, mStubDrawable});
        if (mFixedSize != null) {
            // Calls the superclass directly, so the initial bounds are 0,0,width,height rather
            // than being centered by the override.
            super.setBounds(0, 0, mFixedSize.left, mFixedSize.top);
        }
        // Ids equal to the layer indexes let setDrawableByLayerId(0) and (1) address the first and
        // second layer.
        mDrawable.setId(0, 0);
        mDrawable.setId(1, 1);
        // With cross-fade on, the old layer fades out while the new one fades in, so transparent
        // new content does not show the old one underneath.
        mDrawable.setCrossFadeEnabled(true);
        // Without this callback the transition's self-invalidation would never set
        // mIsTransitionFrame, and draw would end every fade after its first frame.
        mDrawable.setCallback(mCallback);
        // Copies the stub from layer 1 into layer 0 and rewinds, leaving a transparent starting
        // state.
        resetState();
    }

    @Override
    public final void setBounds(int l, int t, int r, int b) {
        if (mFixedSize != null) {
            //center the fixed-size rect within the requested bounds
            l = (r - l) / 2 + l - mFixedSize.right;
            t = (b - t) / 2 + t - mFixedSize.bottom;
            r = l + mFixedSize.left;
            b = t + mFixedSize.top;
        }
        super.setBounds(l, t, r, b);
    }

    @Nullable
    protected final Rect getSizes() {
        return mFixedSize;
    }

    /**
     * Sets content to wrapped transition drawable.
     * In case {@code drawable} is null it will set {@link #mStubDrawable} otherwise given
     *
     * @param drawable Any {@link Drawable} content, may be null
     * @param smooth   Whether to cross-fade from the previous content
     */
    public final void setDrawable(@Nullable Drawable drawable, boolean smooth) {
        if (drawable == null) {
            drawable = mStubDrawable;
        }
        //the new content goes to the second layer; the first keeps the previous one during transition.
        mDrawable.setDrawableByLayerId(1, drawable);
        if (smooth) {
            mTransitionDetecting = true;
            // Layer 0 still holds whatever layer 1 held at the last reset, so the fade starts from
            // that content; mTransitionDetecting makes draw watch for the end.
            mDrawable.startTransition(mDuration);
        } else {
            // Without a fade, resetState copies the new content into layer 0 and rewinds, so it
            // shows on the next draw.
            resetState();
        }
    }

    /**
     * Fixed width only; the intrinsic width comes from the inner drawable instead.
     */
    public final int getWidth() {
        return mFixedSize != null ? mFixedSize.left : 0;
    }

    public final int getHeight() {
        return mFixedSize != null ? mFixedSize.top : 0;
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        // The flag is cleared before drawing; TransitionDrawable invalidates itself from draw
        // while its transition is still running, and that call comes back through
        // invalidateDrawable and sets the flag again.
        if (mTransitionDetecting) {
            mIsTransitionFrame = false;
        }
        mDrawable.draw(canvas);
        if (mTransitionDetecting) {
            // A raised flag means the transition is still going; otherwise it has finished, and
            // resetState settles both layers on the new content.
            if (mIsTransitionFrame) {
                mIsTransitionFrame = false;
            } else {
                resetState();
            }
        }
    }

    private void resetState() {
        mTransitionDetecting = false;
        // Moving layer 1 into layer 0 before resetTransition keeps the image unchanged, since a
        // rewound transition shows layer 0.
        mDrawable.setDrawableByLayerId(0, mDrawable.getDrawable(1));
        mDrawable.resetTransition();
    }

    @SuppressWarnings("UnusedParameters")
    private void invalidateDrawable(Drawable who) {
        // Only invalidations from the transition drawable mark a running frame, and every call is
        // still passed on through invalidateSelf so the wrapper's own callback redraws.
        if (mTransitionDetecting && who == mDrawable) {
            mIsTransitionFrame = true;
        }
        invalidateSelf();
    }

    @Override
    protected final boolean onLevelChange(int level) {
        // Reports a change only when the inner drawable does.
        return mDrawable.setLevel(level);
    }

    /**
     * Most overrides from here on hand configuration, state, tint, alpha, filter and size calls
     * straight to the transition drawable, so the wrapper keeps none of that state itself.
     */
    @Override
    public final void setChangingConfigurations(int configs) {
        mDrawable.setChangingConfigurations(configs);
    }

    @Override
    public final int getChangingConfigurations() {
        return mDrawable.getChangingConfigurations();
    }

    @Override
    public final void setDither(boolean dither) {
        mDrawable.setDither(dither);
    }

    @Override
    public final void setFilterBitmap(boolean filter) {
        mDrawable.setFilterBitmap(filter);
    }

    @Override
    public final void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    public final boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    public final boolean setState(@NonNull int[] stateSet) {
        return mDrawable.setState(stateSet);
    }

    @Override
    public final int[] getState() {
        return mDrawable.getState();
    }

    @Override
    public final void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(mDrawable);
    }

    @Override
    public final Drawable getCurrent() {
        return mDrawable.getCurrent();
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | updates both the wrapper and the inner drawable and returns true
        // if either changed.
        return super.setVisible(visible, restart) | mDrawable.setVisible(visible, restart);
    }

    @Override
    public final Region getTransparentRegion() {
        return mDrawable.getTransparentRegion();
    }

    @Override
    public final int getIntrinsicWidth() {
        // Intrinsic and minimum sizes come from the layers, not from the fixed size; getWidth and
        // getHeight give the fixed size.
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return mDrawable.getMinimumWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return mDrawable.getMinimumHeight();
    }

    @Override
    public final boolean getPadding(@NonNull Rect padding) {
        return mDrawable.getPadding(padding);
    }

    @Override
    public final void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(mDrawable, mirrored);
    }

    @Override
    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(mDrawable);
    }

    @Override
    public final void setTint(int tintColor) {
        DrawableCompat.setTint(mDrawable, tintColor);
    }

    @Override
    public final void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(mDrawable, x, y);
    }

    @Override
    public final void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(mDrawable, left, top, right, bottom);
    }

    @Override
    public final void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(mDrawable, tint);
    }

    @Override
    public final void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(mDrawable, tintMode);
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        // When a fixed size is set, the inner drawable receives the bounds already centered by
        // setBounds.
        mDrawable.setBounds(bounds);
    }

    @SuppressWarnings("UnusedParameters")
    private void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Frames that the inner drawable schedules go through the wrapper's own callback, so
        // nothing runs while the wrapper has none.
        scheduleSelf(what, when);
    }

    @SuppressWarnings("UnusedParameters")
    private void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * A separate class lets the Drawable.Callback methods stay private on the wrapper; each call
     * is forwarded unchanged.
     */
    private static final class Callback implements Drawable.Callback {
        private final WrapperDrawable mWrapperDrawable;

        Callback(WrapperDrawable wrapperDrawable) {
            mWrapperDrawable = wrapperDrawable;
        }

        @Override
        public final void invalidateDrawable(@NonNull Drawable who) {
            mWrapperDrawable.invalidateDrawable(who);
        }

        @Override
        public final void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            mWrapperDrawable.scheduleDrawable(who, what, when);
        }

        @Override
        public final void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            mWrapperDrawable.unscheduleDrawable(who, what);
        }
    }
}
