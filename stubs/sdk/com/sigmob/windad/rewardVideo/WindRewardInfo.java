// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
package com.sigmob.windad.rewardVideo;

public class WindRewardInfo {
    WindRewardInfo() {}
}
