// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
//
// Show info of one loaded ad; the values are described in StandInSupport.
package com.bytedance.sdk.openadsdk;

public class MediationAdEcpmInfo {
    private final String sdkName;
    private final String requestId;
    private final String slotId;
    private final String ecpm;

    MediationAdEcpmInfo(String sdkName, String requestId, String slotId, String ecpm) {
        this.sdkName = sdkName;
        this.requestId = requestId;
        this.slotId = slotId;
        this.ecpm = ecpm;
    }

    public String getSdkName() { return sdkName; }
    public String getRequestId() { return requestId; }
    public String getSlotId() { return slotId; }
    public String getEcpm() { return ecpm; }
}
