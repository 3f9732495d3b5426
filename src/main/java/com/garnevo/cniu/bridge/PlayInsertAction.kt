/*
 * Shows an interstitial ad for the given scene. It wires up ecpm, close and error callbacks, and
 * each of them reports back to the web page through the same bridge.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.ads.AdManager

internal class PlayInsertAction(private val scene: String, private val bridge: AndroidBridge) : () -> Unit {
    override fun invoke() {
        AdManager.showInterstitial(
            scene,
            null,
            PlayInsertEcpmCallback(bridge),
            PlayInsertCloseCallback(bridge),
            PlayInsertErrorCallback(bridge),
        )
    }
}
