/*
 * Tells the page through window.receiveRewardAd that an envelope was received, passing '1' when
 * small is true and '0' otherwise, then calls hbMarkReceived on a MainActivity.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.MainActivity

internal class RedEnvelopeReceivedCallback(private val bridge: AndroidBridge) : (Boolean) -> Unit {
    override fun invoke(small: Boolean) {
        val flag = if (small) "1" else "0"
        bridge.eval("try{window.receiveRewardAd && window.receiveRewardAd('$flag');}catch(e){}")
        (bridge.activity as? MainActivity)?.hbMarkReceived()
    }
}
