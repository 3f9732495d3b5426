// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// load(): onInterstitialAdLoaded (or onInterstitialAdLoadFail for a "nofill" id), after which isAdReady() is true.
// show(): onInterstitialAdShow then onInterstitialAdClose, with the ATAdInfo of the load; the ad is used up.
// show() without a loaded ad only logs.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInSupport;

public class ATInterstitial {
    private final String placementId;
    private volatile ATInterstitialListener listener;
    private volatile ATAdInfo loaded;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATInterstitialListener l = listener;
                if (StandInSupport.isNoFill(placementId)) {
                    if (l != null) l.onInterstitialAdLoadFail(StandInSupport.noFill());
                    return;
                }
                loaded = StandInSupport.adInfo(placementId);
                if (l != null) l.onInterstitialAdLoaded();
            }
        });
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void show(Activity activity) {
        final ATAdInfo info = loaded;
        loaded = null;
        if (info == null) {
            Log.w("ATInterstitial", "stand-in: show() without a loaded ad for " + placementId);
            return;
        }
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATInterstitialListener l = listener;
                if (l != null) l.onInterstitialAdShow(info);
            }
        });
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATInterstitialListener l = listener;
                if (l != null) l.onInterstitialAdClose(info);
            }
        });
    }
}
