/*
 * Changes how Enter behaves in the design library's TextInputEditText. On Enter key-up, if the
 * view has no click listeners and the platform TextView would move focus on Enter, the event is
 * marked as an editor action when there is no next view below. Otherwise the soft keyboard is
 * hidden when the next view is not an enabled text editor. Both steps depend on private framework
 * members found by reflection. With the enterEnabled attribute, Enter also sends IME_ACTION_DONE
 * through the input connection kept from onCreateInputConnection.
 */
package com.galnevik.internal.baseui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galnevik.internal.baseui.R;
import com.galnevik.internal.common.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/*
 * Custom EditText, changed the behavior of the 'Enter' & 'Done' buttons
 */
@Keep
@KeepPublicProtectedClassMembers
public final class TextInputEditText extends android.support.design.widget.TextInputEditText {
    private static final String TAG = "TextInputEditText";
    private static final Locale LOC = Locale.ENGLISH;
    private static final Field FLAGS_FIELD = Reflection.getPrivateField(KeyEvent.class, "mFlags");
    private static final Method SHOULD_ADVANCE_FOCUS_ON_ENTER_METHOD = Reflection.getMethodForClass(TextView.class, "shouldAdvanceFocusOnEnter");
    private static final boolean DEFAULT_ENTER_ENABLED = false;
    private final InputMethodManager mInputMethodManager;
    @Nullable
    private InputConnection mInputConnection = null;
    private boolean mEnterEnabled = DEFAULT_ENTER_ENABLED;

    public TextInputEditText(Context context) {
        this(context, null);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public TextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
        // Assigned after init, and null when the service lookup returns nothing; onKeyUp checks
        // for that.
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray styledAttributes = theme
                                                .obtainStyledAttributes(attrs, R.styleable.TextInputEditText, defStyleAttr, R.style.Widget_MyApp_TextInputEditText);
        try {
            mEnterEnabled = styledAttributes.getBoolean(R.styleable.TextInputEditText_enterEnabled, DEFAULT_ENTER_ENABLED);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, e);
        } finally {
            styledAttributes.recycle();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Keeps the latest connection so forceDoneKeyboardAction can send an editor action; it
        // stays null until an input method connects.
        mInputConnection = super.onCreateInputConnection(outAttrs);
        return mInputConnection;
    }

    private boolean shouldAdvanceFocusOnEnter() {
        // Falls back to false when the framework method was not found or the call fails, which
        // turns off the focus handling in onKeyUp.
        boolean result = false;
        if (SHOULD_ADVANCE_FOCUS_ON_ENTER_METHOD != null) {
            try {
                result = (boolean) SHOULD_ADVANCE_FOCUS_ON_ENTER_METHOD.invoke(this);
            } catch (IllegalAccessException e) {
                Log.w(TAG, e);
            } catch (InvocationTargetException e) {
                Log.w(TAG, e);
            }
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean enter = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (enter && !hasOnClickListeners() && shouldAdvanceFocusOnEnter()) {
            // Looks for the next focusable view below; if there is none, FLAG_EDITOR_ACTION is
            // added to the event's private flags before the superclass sees the event.
            final View target = focusSearch(FOCUS_DOWN);
            if (target == null && FLAGS_FIELD != null) {
                try {
                    FLAGS_FIELD.set(event, event.getFlags() + KeyEvent.FLAG_EDITOR_ACTION);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, e);
                }
            } else if (mInputMethodManager != null && mInputMethodManager.isActive() && (!target.onCheckIsTextEditor() || !target.isEnabled())) {
                mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        // The superclass handles the key after any flag change above, and the Done action follows
        // it, only for Enter with enterEnabled set.
        final boolean res = super.onKeyUp(keyCode, event);
        if (enter && mEnterEnabled) {
            forceDoneKeyboardAction();
        }
        return res;
    }

    /**
     * Does nothing before an input connection exists; otherwise asks the connection to perform
     * IME_ACTION_DONE, as the keyboard's Done key would.
     */
    public final void forceDoneKeyboardAction() {
        if (mInputConnection != null) {
            mInputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }
}
