// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// Shared helpers of this stand-in (not SDK surface). Behaviour of the whole stand-in:
// - Every callback is posted to the main looper, in the SDK's normal order.
// - A placement id starting with "nofill" answers the load error callback with noFill():
//   code NO_FILL_CODE, desc NO_FILL_DESC (onRewardedVideoAdFailed, onInterstitialAdLoadFail,
//   onBannerFailed, onNativeAdLoadFail, onNoAdError for splash).
// - Otherwise one placeholder ad loads. Its ATAdInfo (one per load, used by every callback of that ad):
//   adNetworkType NETWORK, showId a fresh UUID, ecpm the number written after "ecpm" in the placement id
//   (e.g. "rv_ecpm2.5" gives 2.5), else DEFAULT_ECPM. No randomness beyond the UUID.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInSupport {
    public static final String NETWORK = "standin";
    public static final double DEFAULT_ECPM = 100.0;
    public static final String NO_FILL_CODE = "4001";
    public static final String NO_FILL_DESC = "no ad to fill (stand-in: placement id starts with \"nofill\")";
    private static final Pattern ECPM = Pattern.compile("ecpm(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    private StandInSupport() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isNoFill(String placementId) {
        return placementId != null && placementId.startsWith("nofill");
    }

    public static ATAdInfo adInfo(String placementId) {
        double ecpm = DEFAULT_ECPM;
        if (placementId != null) {
            Matcher m = ECPM.matcher(placementId);
            if (m.find()) ecpm = Double.parseDouble(m.group(1));
        }
        return new ATAdInfo(NETWORK, UUID.randomUUID().toString(), ecpm);
    }

    public static AdError noFill() {
        return new AdError(NO_FILL_CODE, NO_FILL_DESC);
    }

    public static AdError error(String code, String desc) {
        return new AdError(code, desc);
    }
}
