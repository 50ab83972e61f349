// Stand-in for com.google.android.gms.ads.InterstitialAd (Play services ads, legacy API), written
// for this project's callers. No ad is ever loaded: every loadAd reports
// AdRequest.ERROR_CODE_NO_FILL to the listener on the main thread, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoading = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void loadAd(AdRequest adRequest) {
        mLoading = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.w(TAG, "show: no ad is loaded.");
    }
}
