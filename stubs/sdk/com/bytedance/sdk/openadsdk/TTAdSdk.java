// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile TTAdConfig config;
    private static volatile Context appContext;
    private static volatile boolean ready;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {}

    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static void init(Context context, TTAdConfig cfg) {
        appContext = context == null ? null : context.getApplicationContext();
        config = cfg;
    }

    /** Answers on the main thread: success() after init(..), else fail(..). */
    public static void start(final Callback callback) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (config == null) {
                    if (callback != null) callback.fail(4000, "TTAdSdk.init was not called before start");
                    return;
                }
                ready = true;
                if (callback != null) callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
