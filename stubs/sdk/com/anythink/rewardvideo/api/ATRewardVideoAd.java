// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// load(): onRewardedVideoAdLoaded (or onRewardedVideoAdFailed for a "nofill" id), after which isAdReady() is true.
// show(): onRewardedVideoAdPlayStart, onReward, onRewardedVideoAdPlayEnd, onRewardedVideoAdClosed, all with
// the ATAdInfo of the load; the ad is used up. show() without a loaded ad gives
// onRewardedVideoAdPlayFailed(error, null).
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInSupport;

public class ATRewardVideoAd {
    private final String placementId;
    private volatile ATRewardVideoListener listener;
    private volatile ATAdInfo loaded;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATRewardVideoListener l = listener;
                if (StandInSupport.isNoFill(placementId)) {
                    if (l != null) l.onRewardedVideoAdFailed(StandInSupport.noFill());
                    return;
                }
                loaded = StandInSupport.adInfo(placementId);
                if (l != null) l.onRewardedVideoAdLoaded();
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
            fire(new Event() {
                public void to(ATRewardVideoListener l) {
                    l.onRewardedVideoAdPlayFailed(StandInSupport.error("4002", "no ad ready to show, call load() first"), null);
                }
            });
            return;
        }
        fire(new Event() { public void to(ATRewardVideoListener l) { l.onRewardedVideoAdPlayStart(info); } });
        fire(new Event() { public void to(ATRewardVideoListener l) { l.onReward(info); } });
        fire(new Event() { public void to(ATRewardVideoListener l) { l.onRewardedVideoAdPlayEnd(info); } });
        fire(new Event() { public void to(ATRewardVideoListener l) { l.onRewardedVideoAdClosed(info); } });
    }

    private interface Event {
        void to(ATRewardVideoListener l);
    }

    private void fire(final Event e) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                ATRewardVideoListener l = listener;
                if (l != null) e.to(l);
            }
        });
    }
}
