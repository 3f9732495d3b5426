// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

/**
 * Values are kept but never read; this stub's TTAdSdk.start only checks that a config exists,
 * unlike the real SDK.
 */
public class TTAdConfig {
    private final Builder b;

    private TTAdConfig(Builder b) {
        this.b = b;
    }

    public static class Builder {
        String appId;
        String appName;
        boolean supportMultiProcess;
        boolean debug;
        boolean useMediation;
        TTCustomController customController;
        MediationConfig mediationConfig;

        public Builder appId(String v) { appId = v; return this; }
        public Builder appName(String v) { appName = v; return this; }
        public Builder supportMultiProcess(boolean v) { supportMultiProcess = v; return this; }
        public Builder debug(boolean v) { debug = v; return this; }
        public Builder useMediation(boolean v) { useMediation = v; return this; }
        public Builder customController(TTCustomController v) { customController = v; return this; }
        public Builder setMediationConfig(MediationConfig v) { mediationConfig = v; return this; }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
