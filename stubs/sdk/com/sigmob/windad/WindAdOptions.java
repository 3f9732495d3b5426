// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
package com.sigmob.windad;

public class WindAdOptions {
    final String appId;
    final String appKey;

    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }
}
