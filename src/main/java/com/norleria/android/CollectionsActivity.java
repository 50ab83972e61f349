/*
 * Activity with no members of its own; all behaviour comes from BaseAppCompatActivity.
 */
package com.norleria.android;

import com.galnevik.internal.baseui.BaseAppCompatActivity;

public final class CollectionsActivity extends BaseAppCompatActivity {
}
