/*
 * An activity that adds no behavior beyond its base class.
 */
package com.norleria.android.activities;

import com.galnevik.internal.baseui.BaseAppCompatActivity;

public final class SetupActivity extends BaseAppCompatActivity {
}
