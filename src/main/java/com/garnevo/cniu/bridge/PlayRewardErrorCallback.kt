/*
 * On reward ad failure, clears rewardShowing and hides the loading view as the success path does.
 * It logs the reason and calls window.reward_error with no arguments.
 */
package com.garnevo.cniu.bridge

import android.util.Log

internal class PlayRewardErrorCallback(private val bridge: AndroidBridge) : (String) -> Unit {
    override fun invoke(reason: String) {
        bridge.rewardShowing = false
        bridge.hideRewardLoading()
        Log.w("AndroidBridge", "reward ad fail: $reason")
        bridge.eval("try{window.reward_error && window.reward_error();}catch(e){}")
    }
}
