// Stand-in for the GroMore mediation test tool (com.bytedance.mtesttools), which no package registry serves: only the members this app calls.
package com.bytedance.mtesttools.api;

import android.app.Activity;
import android.util.Log;

public final class TTMediationTestTool {
    private TTMediationTestTool() {}

    /** There is no test tool in the stand-in: this only logs. */
    public static void launchTestTools(Activity activity, Object callback) {
        Log.i("TTMediationTestTool", "stand-in: no mediation test tool to launch");
    }
}
