package com.norleria.android.services;

import android.support.annotation.Nullable;

/**
 * Every argument may be null, so implementations must accept missing values.
 */
public interface IApp {
    /**
     * Send event
     * @param category Category
     * @param action Action
     * @param label Label
     */
    void sendEvent(@Nullable String category, @Nullable String action , @Nullable String label);
}
