/*
 * A LinearLayoutManager that adds no behaviour; its three constructors pass their arguments
 * straight to the superclass, and the four-argument one allows creation from layout XML
 * attributes.
 */
package com.norleria.android;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public final class FeaturesLayoutManager extends LinearLayoutManager {
    public FeaturesLayoutManager(final Context context) {
	super(context);
    }

    public FeaturesLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
	super(context, orientation, reverseLayout);
    }

    public FeaturesLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
	super(context, attrs, defStyleAttr, defStyleRes);
    }
}
