// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// makeAdRequest(): onNativeAdLoaded, after which getNativeAd() returns the placeholder NativeAd
// (or onNativeAdLoadFail for a "nofill" placement id, and getNativeAd() stays null).
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.StandInSupport;

public class ATNative {
    private final Context context;
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private volatile NativeAd nativeAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void makeAdRequest() {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (StandInSupport.isNoFill(placementId)) {
                    if (listener != null) listener.onNativeAdLoadFail(StandInSupport.noFill());
                    return;
                }
                nativeAd = new NativeAd(context, StandInSupport.adInfo(placementId));
                if (listener != null) listener.onNativeAdLoaded();
            }
        });
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
