package com.galnevik.internal.common;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Lifecycle events forwarded from an owner (an activity, a fragment or a service) to a helper.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface LifeCycleCallbacks {

    void onResume();

    void onPause();

    void onDestroy();
}
