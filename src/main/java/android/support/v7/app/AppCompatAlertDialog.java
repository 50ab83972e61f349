/*
 * Final AlertDialog subclass whose two constructors pass the context, and optionally a style
 * resource for the theme, straight to the parent dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

public final class AppCompatAlertDialog extends AlertDialog {

    public AppCompatAlertDialog(@NonNull Context context) {
        super(context);
    }

    public AppCompatAlertDialog(@NonNull Context context,  @StyleRes int themeResId) {
        super(context, themeResId);
    }
}
