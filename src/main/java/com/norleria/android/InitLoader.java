/*
 * Loads nothing new: it logs the bundle it was given and hands the same object back as its result,
 * so the caller receives its own arguments.
 */
package com.norleria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.galnevik.internal.baseui.DisposableLoaders;
import com.galnevik.internal.common.Utils;

import java.io.ByteArrayOutputStream;

public final class InitLoader extends DisposableLoaders.BundleLoader {
    private static final String TAG = "InitLoader";

    public InitLoader(Context context, Bundle arguments) {
        super(context, arguments);
    }

    @Override
    protected final Bundle loadInBackground(Bundle bundle) {
        Utils.logBnd(TAG, true, bundle);
        // getParcelable returns null when the bundle has no bitmap entry; nothing here
        // dereferences the value.
        final Bitmap bitmap = bundle.getParcelable("bitmap");
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        // The input bundle object itself is returned, so any entry the caller put in it is present
        // in the result.
        return bundle;
    }
}
