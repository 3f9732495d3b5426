// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public final class ATSDK {
    private ATSDK() {}

    public static void setNetworkLogDebug(boolean debug) {}

    public static void setPersonalizedAdStatus(int status) {}

    public static void setChannel(String channel) {}

    public static void init(Context context, String appId, String appKey) {
        Log.i("ATSDK", "stand-in initialised for appId " + appId);
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }
}
