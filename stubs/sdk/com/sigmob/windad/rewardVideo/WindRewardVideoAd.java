// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// loadAd(): onRewardAdPreLoadSuccess then onRewardAdLoadSuccess (or onRewardAdLoadError for a "nofill" id).
// show(..): onRewardAdPlayStart, onRewardAdRewarded, onRewardAdPlayEnd, onRewardAdClosed; the ad is used up.
// show(..) without a loaded ad gives onRewardAdPlayError. destroy() stops all callbacks.
package com.sigmob.windad.rewardVideo;

import com.sigmob.windad.StandInSupport;

import java.util.Map;

public class WindRewardVideoAd {
    private final String pid;
    private volatile WindRewardVideoAdListener listener;
    private volatile boolean ready;

    public WindRewardVideoAd(WindRewardAdRequest request) {
        this.pid = request.placementId;
    }

    public void setWindRewardVideoAdListener(WindRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (StandInSupport.isNoFill(pid)) {
            fire(l -> l.onRewardAdLoadError(StandInSupport.noFill(), pid));
            return;
        }
        fire(l -> l.onRewardAdPreLoadSuccess(pid));
        fire(l -> { ready = true; l.onRewardAdLoadSuccess(pid); });
    }

    public void show(Map<String, Object> options) {
        if (!ready) {
            fire(l -> l.onRewardAdPlayError(StandInSupport.error(600001, "no ad ready to show, call loadAd() first"), pid));
            return;
        }
        ready = false;
        fire(l -> l.onRewardAdPlayStart(pid));
        fire(l -> l.onRewardAdRewarded(new WindRewardInfo(), pid));
        fire(l -> l.onRewardAdPlayEnd(pid));
        fire(l -> l.onRewardAdClosed(pid));
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    private interface Event {
        void to(WindRewardVideoAdListener l);
    }

    private void fire(Event e) {
        StandInSupport.post(() -> {
            WindRewardVideoAdListener l = listener;
            if (l != null) e.to(l);
        });
    }
}
