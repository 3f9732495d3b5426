// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// loadAndShow(container): onSplashAdLoadSuccess, then (posted from it) a plain placeholder View is added to
// the container with onSplashAdShow, then onSplashAdClose (or only onSplashAdLoadFail for a "nofill" id).
package com.sigmob.windad.Splash;

import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.StandInSupport;

public class WindSplashAD {
    private final String pid;
    private final WindSplashADListener listener;

    public WindSplashAD(WindSplashAdRequest request, WindSplashADListener listener) {
        this.pid = request.placementId;
        this.listener = listener;
    }

    public void loadAndShow(final ViewGroup container) {
        if (listener == null) return;
        if (StandInSupport.isNoFill(pid)) {
            StandInSupport.post(() -> listener.onSplashAdLoadFail(StandInSupport.noFill(), pid));
            return;
        }
        StandInSupport.post(() -> {
            listener.onSplashAdLoadSuccess(pid);
            // show and close are posted once the load is done, as after a real load
            StandInSupport.post(() -> {
                container.addView(new View(container.getContext()), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onSplashAdShow(pid);
            });
            StandInSupport.post(() -> listener.onSplashAdClose(pid));
        });
    }
}
