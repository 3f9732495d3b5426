// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// loadAd(): onAdLoaded(false) (or onNoAdError for a "nofill" placement id), after which isAdReady() is true.
// show(activity, container): adds a plain placeholder View to the container, then onAdShow(info) and
// onAdDismiss(info, extra); the ad is used up. show() without a loaded ad only logs.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInSupport;

public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdListener listener;
    private volatile ATAdInfo loaded;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int fetchAdTimeoutMs) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadAd() {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (StandInSupport.isNoFill(placementId)) {
                    if (listener != null) listener.onNoAdError(StandInSupport.noFill());
                    return;
                }
                loaded = StandInSupport.adInfo(placementId);
                if (listener != null) listener.onAdLoaded(false);
            }
        });
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void show(Activity activity, ViewGroup container) {
        final ATAdInfo info = loaded;
        loaded = null;
        if (info == null) {
            Log.w("ATSplashAd", "stand-in: show() without a loaded ad for " + placementId);
            return;
        }
        container.addView(new View(activity), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener == null) return;
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(info);
            }
        });
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismiss(info, new ATSplashAdExtraInfo());
            }
        });
    }
}
