package com.galnevik.internal.common;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * An object that holds resources or registrations until its owner is destroyed.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface Destroyable {

    /**
     * Releases what the object holds. Called once, when its owner is destroyed.
     */
    void onDestroy();
}
