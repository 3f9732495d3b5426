/*
 * Ends a rewarded ad: clears rewardShowing, hides the loading view, runs the optional onRewarded
 * hook, then sends the quoted ecpm JSON to window.close_ad.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.ads.AdResult
import org.json.JSONObject

internal class PlayRewardEcpmCallback(private val bridge: AndroidBridge, private val onRewarded: ((AdResult) -> Unit)?) : (AdResult) -> Unit {
    override fun invoke(r: AdResult) {
        bridge.rewardShowing = false
        bridge.hideRewardLoading()
        // runCatching keeps a throwing hook from stopping the page notification below.
        runCatching { onRewarded?.invoke(r) }
        bridge.eval("try{window.close_ad && window.close_ad(${JSONObject.quote(bridge.ecpmJson(r).toString())});}catch(e){}")
    }
}
