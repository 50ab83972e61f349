/*
 * Declares a pop step that takes a non-null FragmentManager; its body does nothing.
 */
package com.norleria.android.fragments;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

public final class BackStackRecord {

    public final void pop(@NonNull final FragmentManager fragmentManager) {
    }
}
