// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// init(..) answers on the main thread: onInitializationSuccess() (isInit() is true from then on), or
// onInitializationFail(..) when the options carry no app id.
package com.sigmob.windad;

import android.content.Context;

public final class WindAds {
    private static final WindAds SHARED = new WindAds();
    private volatile boolean initialized;

    private WindAds() {}

    public static WindAds sharedAds() {
        return SHARED;
    }

    public boolean isInit() {
        return initialized;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {}

    public void init(Context context, final WindAdOptions options, final OnInitializationListener listener) {
        StandInSupport.post(() -> {
            if (options == null || options.appId == null || options.appId.trim().isEmpty()) {
                if (listener != null) listener.onInitializationFail("stand-in: no app id in WindAdOptions");
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationSuccess();
        });
    }
}
