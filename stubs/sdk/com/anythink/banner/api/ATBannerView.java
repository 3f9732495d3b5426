// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// loadAd(): puts a plain placeholder View inside this view, then onBannerLoaded and onBannerShow(info)
// (or onBannerFailed for a "nofill" placement id). No auto refresh. destroy() stops all callbacks.
package com.anythink.banner.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInSupport;

public class ATBannerView extends FrameLayout {
    private volatile String placementId;
    private volatile ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATBannerListener l = listener;
                if (l == null) return;
                if (StandInSupport.isNoFill(placementId)) {
                    l.onBannerFailed(StandInSupport.noFill());
                    return;
                }
                final ATAdInfo info = StandInSupport.adInfo(placementId);
                removeAllViews();
                addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                l.onBannerLoaded();
                StandInSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        ATBannerListener shown = listener;
                        if (shown != null) shown.onBannerShow(info);
                    }
                });
            }
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
