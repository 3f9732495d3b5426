/*
 * Passes the ad's ecpm data to window.insertScreenRewardCallback. JSONObject.quote wraps the JSON
 * text so the script receives it as one string literal.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.ads.AdResult
import org.json.JSONObject

internal class PlayInsertEcpmCallback(private val bridge: AndroidBridge) : (AdResult) -> Unit {
    override fun invoke(r: AdResult) {
        bridge.eval("try{window.insertScreenRewardCallback && window.insertScreenRewardCallback(${JSONObject.quote(bridge.ecpmJson(r).toString())});}catch(e){}")
    }
}
