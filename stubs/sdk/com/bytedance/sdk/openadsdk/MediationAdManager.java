// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
//
// What getMediationManager() returns. getShowEcpm() is null until the ad starts showing and after destroy().
package com.bytedance.sdk.openadsdk;

public class MediationAdManager {
    private final MediationAdEcpmInfo info;
    private volatile boolean shown;
    private volatile boolean destroyed;

    MediationAdManager(MediationAdEcpmInfo info) {
        this.info = info;
    }

    void markShown() {
        shown = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return shown && !destroyed ? info : null;
    }
}
