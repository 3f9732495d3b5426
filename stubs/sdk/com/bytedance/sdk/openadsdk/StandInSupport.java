// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
//
// Shared helpers of this stand-in (not SDK surface). Behaviour of the whole stand-in:
// - Every callback is posted to the main looper, in the SDK's normal order.
// - A code id starting with "nofill" answers the load error callback with NO_FILL_CODE / NO_FILL_MSG
//   (onError(int, String) for reward, full-screen and express; onSplashLoadFail(CSJAdError) for splash).
// - Otherwise one placeholder ad is delivered. Its getMediationManager().getShowEcpm() (null until the
//   ad starts showing, and again after destroy()) reports: sdkName NETWORK, requestId a fresh UUID per
//   load, slotId the code id the app passed, and ecpm the number written after "ecpm" in the code id
//   (e.g. "rv_ecpm250" gives "250"), else DEFAULT_ECPM. No randomness beyond the UUID.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInSupport {
    static final String NETWORK = "standin";
    static final String DEFAULT_ECPM = "100";
    static final int NO_FILL_CODE = 20001;
    static final String NO_FILL_MSG = "no ad to fill (stand-in: code id starts with \"nofill\")";
    private static final Pattern ECPM = Pattern.compile("ecpm(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    private StandInSupport() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static boolean isNoFill(String id) {
        return id != null && id.startsWith("nofill");
    }

    static String ecpm(String id) {
        if (id != null) {
            Matcher m = ECPM.matcher(id);
            if (m.find()) return m.group(1);
        }
        return DEFAULT_ECPM;
    }

    static MediationAdManager newManager(String codeId) {
        String slot = codeId == null ? "" : codeId;
        return new MediationAdManager(new MediationAdEcpmInfo(NETWORK, UUID.randomUUID().toString(), slot, ecpm(slot)));
    }
}
