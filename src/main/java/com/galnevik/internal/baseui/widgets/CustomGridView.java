/*
 * Subclasses GridView without changing any behaviour; each constructor hands its arguments
 * unchanged to the matching GridView constructor.
 */
package com.galnevik.internal.baseui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A GridView that layouts can name by this class.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class CustomGridView extends GridView {

    public CustomGridView(final Context context) {
        super(context);
    }

    /**
     * Used when a layout inflates the view, with attrs holding the XML attributes.
     */
    public CustomGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyleAttr is a theme attribute that supplies default styling; 0 means no defaults are
     * looked up.
     */
    public CustomGridView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
