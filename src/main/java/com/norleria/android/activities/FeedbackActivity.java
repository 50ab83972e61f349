/*
 * Shows the feedback layout; its public onClick thanks the user with a short toast and then closes
 * the activity.
 */
package com.norleria.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.norleria.android.R;
import com.galnevik.internal.baseui.BaseAppCompatActivity;

public final class FeedbackActivity extends BaseAppCompatActivity {
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
    }

    /**
     * The public (View) signature is what a layout's android:onClick attribute needs. The toast is
     * shown before finish() and stays on screen after the activity closes.
     */
    public final void onClick(View view) {
        Toast.makeText(this, R.string.collections_rate_thanks, Toast.LENGTH_SHORT).show();
        finish();
    }
}
