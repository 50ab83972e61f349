// Stand-in for com.google.android.gms.ads.AdListener (Play services ads, legacy API), written for
// this project's callers: ad events, all ignored unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
