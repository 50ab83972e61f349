/*
 * Offers three help choices and returns the chosen one to the caller. onHelpSelected maps the id
 * of the clicked button to a HelpAction string. exit then sends that string back as the action of
 * the result Intent, with RESULT_OK, and finishes the activity.
 */
package com.norleria.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseAppCompatActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

public final class HelpActivity extends BaseAppCompatActivity {
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    /**
     * A click from a view with any other id is ignored and leaves the activity open.
     */
    public final void onHelpSelected(View view) {
        switch (view.getId()) {
            case R.id.button_help_share: {
                onSharingSelected();
                break;
            }
            case R.id.button_help_selfie: {
                onSelfieSelected();
                break;
            }
            case R.id.button_help_keyboard: {
                onKeyboardSelected();
                break;
            }
        }
    }

    private void onSelfieSelected() {
        exit(HelpAction.SELFIE);
    }

    private void onSharingSelected() {
        exit(HelpAction.SHARING);
    }

    private void onKeyboardSelected() {
        exit(HelpAction.KEYBOARD);
    }

    /**
     * The choice travels as the Intent action rather than as an extra, so a caller compares
     * getAction() with the HelpAction values.
     */
    private void exit(String action) {
        setResult(RESULT_OK, new Intent(action));
        finish();
    }

    /**
     * SOURCE retention leaves no trace of the annotation at runtime. Only its String constants are
     * used, as the values passed to exit.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    @KeepPublicProtectedClassMembers
    public @interface HelpAction {
        String SELFIE = "selfie";
        String SHARING = "sharing";
        String KEYBOARD = "keyboard";
    }
}
