package com.norleria.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A surface for a camera's preview; CameraFragment keeps a field of this type beside its Camera.
 */
class CameraPreview extends SurfaceView {
    CameraPreview(Context context) {
        super(context);
    }
}
