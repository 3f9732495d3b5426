/*
 * Shows a rewarded ad for the scene with ecpm and error callbacks. The optional onRewarded hook is
 * handed to the ecpm callback, which runs it when the ad reports its result.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult

internal class PlayRewardAction(private val scene: String, private val bridge: AndroidBridge, private val onRewarded: ((AdResult) -> Unit)?) : () -> Unit {
    override fun invoke() {
        AdManager.showReward(
            scene,
            null,
            null,
            PlayRewardEcpmCallback(bridge, onRewarded),
            PlayRewardErrorCallback(bridge),
        )
    }
}
