// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// loadAd(count): onAdLoad with count (at least one) placeholder WindNativeAdData, or onAdError for a
// "nofill" id.
package com.sigmob.windad.natives;

import com.sigmob.windad.StandInSupport;
import com.sigmob.windad.WindAdError;

import java.util.ArrayList;
import java.util.List;

public class WindNativeUnifiedAd {
    private final String pid;
    private volatile WindNativeAdLoadListener listener;

    public WindNativeUnifiedAd(WindNativeAdRequest request) {
        this.pid = request.placementId;
    }

    public interface WindNativeAdLoadListener {
        void onAdLoad(List<WindNativeAdData> ads, String placementId);
        void onAdError(WindAdError error, String placementId);
    }

    public void setNativeAdLoadListener(WindNativeAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(final int count) {
        StandInSupport.post(() -> {
            WindNativeAdLoadListener l = listener;
            if (l == null) return;
            if (StandInSupport.isNoFill(pid)) {
                l.onAdError(StandInSupport.noFill(), pid);
                return;
            }
            List<WindNativeAdData> ads = new ArrayList<WindNativeAdData>();
            for (int i = 0; i < Math.max(1, count); i++) ads.add(new WindNativeAdData(pid));
            l.onAdLoad(ads, pid);
        });
    }
}
