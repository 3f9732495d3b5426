// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// loadAd(): onInterstitialAdPreLoadSuccess then onInterstitialAdLoadSuccess (or onInterstitialAdLoadError
// for a "nofill" id). show(..): onInterstitialAdShow then onInterstitialAdClose; the ad is used up.
// show(..) without a loaded ad gives onInterstitialAdShowError. destroy() stops all callbacks.
package com.sigmob.windad.newInterstitial;

import com.sigmob.windad.StandInSupport;

import java.util.Map;

public class WindNewInterstitialAd {
    private final String pid;
    private volatile WindNewInterstitialAdListener listener;
    private volatile boolean ready;

    public WindNewInterstitialAd(WindNewInterstitialAdRequest request) {
        this.pid = request.placementId;
    }

    public void setWindNewInterstitialAdListener(WindNewInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (StandInSupport.isNoFill(pid)) {
            fire(l -> l.onInterstitialAdLoadError(StandInSupport.noFill(), pid));
            return;
        }
        fire(l -> l.onInterstitialAdPreLoadSuccess(pid));
        fire(l -> { ready = true; l.onInterstitialAdLoadSuccess(pid); });
    }

    public void show(Map<String, Object> options) {
        if (!ready) {
            fire(l -> l.onInterstitialAdShowError(StandInSupport.error(600001, "no ad ready to show, call loadAd() first"), pid));
            return;
        }
        ready = false;
        fire(l -> l.onInterstitialAdShow(pid));
        fire(l -> l.onInterstitialAdClose(pid));
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    private interface Event {
        void to(WindNewInterstitialAdListener l);
    }

    private void fire(Event e) {
        StandInSupport.post(() -> {
            WindNewInterstitialAdListener l = listener;
            if (l != null) e.to(l);
        });
    }
}
