// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// The first renderAdContainer(..) or prepare(..) counts as the impression: onAdImpressed(view, info) once.
// destory() (sic, as the SDK spells it) stops all callbacks.
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInSupport;

public class NativeAd {
    private final ATAdInfo info;
    private final ATNativeMaterial material;
    private volatile ATNativeEventListener listener;
    private boolean impressed;

    NativeAd(Context context, ATAdInfo info) {
        this.info = info;
        this.material = new ATNativeMaterial(context);
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.listener = listener;
    }

    public ATNativeMaterial getAdMaterial() {
        return material;
    }

    public void renderAdContainer(ATNativeAdView view, View adContent) {
        impress(view);
    }

    public void prepare(ATNativeAdView view, ATNativePrepareInfo prepareInfo) {
        impress(view);
    }

    public void destory() {
        listener = null;
    }

    private void impress(final ATNativeAdView view) {
        if (impressed) return;
        impressed = true;
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATNativeEventListener l = listener;
                if (l != null) l.onAdImpressed(view, info);
            }
        });
    }
}
