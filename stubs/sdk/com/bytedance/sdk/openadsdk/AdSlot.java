// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    final String codeId;
    final String rewardName;
    final int rewardAmount;
    final int adCount;
    final float expressWidth;
    final float expressHeight;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        adCount = b.adCount;
        expressWidth = b.expressWidth;
        expressHeight = b.expressHeight;
    }

    public static class Builder {
        String codeId;
        MediationAdSlot mediationAdSlot;
        int orientation;
        String rewardName;
        int rewardAmount;
        int adCount = 1;
        float expressWidth;
        float expressHeight;
        int imageWidth;
        int imageHeight;

        public Builder setCodeId(String v) { codeId = v; return this; }
        public Builder setMediationAdSlot(MediationAdSlot v) { mediationAdSlot = v; return this; }
        public Builder setOrientation(int v) { orientation = v; return this; }
        public Builder setRewardName(String v) { rewardName = v; return this; }
        public Builder setRewardAmount(int v) { rewardAmount = v; return this; }
        public Builder setAdCount(int v) { adCount = v; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { expressWidth = w; expressHeight = h; return this; }
        public Builder setImageAcceptedSize(int w, int h) { imageWidth = w; imageHeight = h; return this; }

        /**
         * build() drops the orientation, image size and mediation slot set on the builder, which
         * the SDK's AdSlot carries on; only the six fields above reach the ad.
         */
        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
