package com.norleria.android.keyboardWizard.setup;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.norleria.android.CollectionsGalleryFragment;
import com.galnevik.internal.baseui.BaseAppCompatActivity;

/**
 * Takes the user through turning on the app's keyboard: the system's input-method settings until
 * it is enabled, then the system's keyboard picker until it is the current one. Finishes once it
 * is both, or when the user comes back from a step without doing it.
 */
public final class SetupWizardActivity extends BaseAppCompatActivity {
    private static final int STEP_NONE = 0;
    private static final int STEP_ENABLE = 1;
    private static final int STEP_PICK = 2;

    private int mStep = STEP_NONE;
    private boolean mPickerShown = false;

    @Override
    protected void onResume() {
        super.onResume();
        next();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The picker is a window over this screen: the focus comes back when it closes.
        if (mStep == STEP_PICK && !hasFocus) {
            mPickerShown = true;
        } else if (mStep == STEP_PICK && mPickerShown) {
            mPickerShown = false;
            next();
        }
    }

    private void next() {
        if (!CollectionsGalleryFragment.isEnabledInputMethod(this)) {
            if (mStep == STEP_ENABLE) {
                finish();
            } else {
                mStep = STEP_ENABLE;
                startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            }
        } else if (!isCurrentInputMethod()) {
            if (mStep == STEP_PICK) {
                finish();
            } else {
                mStep = STEP_PICK;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
            }
        } else {
            finish();
        }
    }

    private boolean isCurrentInputMethod() {
        final String current = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return !TextUtils.isEmpty(current) && current.startsWith(getPackageName() + "/");
    }
}
