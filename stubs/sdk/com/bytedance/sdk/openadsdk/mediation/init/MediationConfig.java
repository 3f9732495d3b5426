// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationConfig {
    private MediationConfig() {}

    public static class Builder {
        private boolean openAdnTest;

        public Builder setOpenAdnTest(boolean v) {
            openAdnTest = v;
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
