package com.galnevik.internal.baseui.widgets;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
final class ViewGroupUtils {

    private ViewGroupUtils() {
        throw new AssertionError();
    }

    /**
     * Gives the bounds of a descendant view in the parent's coordinates.
     *
     * @param out receives the rect
     */
    static void getDescendantRect(@NonNull final ViewGroup parent, @NonNull final View descendant, @NonNull final Rect out) {
        out.set(0, 0, descendant.getWidth(), descendant.getHeight());
        parent.offsetDescendantRectToMyCoords(descendant, out);
    }
}
