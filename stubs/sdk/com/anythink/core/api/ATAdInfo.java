// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.core.api;

public class ATAdInfo {
    private final String adNetworkType;
    private final String showId;
    private final double ecpm;

    ATAdInfo(String adNetworkType, String showId, double ecpm) {
        this.adNetworkType = adNetworkType;
        this.showId = showId;
        this.ecpm = ecpm;
    }

    public String getAdNetworkType() { return adNetworkType; }
    public String getShowId() { return showId; }
    public double getEcpm() { return ecpm; }

    @Override
    public String toString() {
        return "ATAdInfo(network=" + adNetworkType + ", showId=" + showId + ", ecpm=" + ecpm + ")";
    }
}
