// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// Shared helpers of this stand-in (not SDK surface). Behaviour of the whole stand-in:
// - Every callback is posted to the main looper, in the SDK's normal order; the String argument of the
//   callbacks is the placement id the app passed in its request.
// - A placement id starting with "nofill" answers the load error callback with noFill(): code
//   NO_FILL_CODE, message NO_FILL_MSG (onRewardAdLoadError, onInterstitialAdLoadError, onSplashAdLoadFail,
//   onAdError of the native load listener).
// - Otherwise one placeholder ad loads. Native ad data reports as ecpm the number written after "ecpm"
//   in the placement id (e.g. "feed_ecpm35" gives "35"), else DEFAULT_ECPM.
package com.sigmob.windad;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInSupport {
    public static final String DEFAULT_ECPM = "100";
    public static final int NO_FILL_CODE = 200000;
    public static final String NO_FILL_MSG = "no ad to fill (stand-in: placement id starts with \"nofill\")";
    private static final Pattern ECPM = Pattern.compile("ecpm(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    private StandInSupport() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isNoFill(String placementId) {
        return placementId != null && placementId.startsWith("nofill");
    }

    public static String ecpm(String placementId) {
        if (placementId != null) {
            Matcher m = ECPM.matcher(placementId);
            if (m.find()) return m.group(1);
        }
        return DEFAULT_ECPM;
    }

    public static WindAdError noFill() {
        return new WindAdError(NO_FILL_CODE, NO_FILL_MSG);
    }

    public static WindAdError error(int code, String message) {
        return new WindAdError(code, message);
    }
}
