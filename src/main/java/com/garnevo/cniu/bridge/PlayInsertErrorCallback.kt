/*
 * On interstitial failure, clears drawShowing and calls hbResume as the close path does, then
 * passes '0,' plus the reason to window.onDrawAdError.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.MainActivity

internal class PlayInsertErrorCallback(private val bridge: AndroidBridge) : (String) -> Unit {
    override fun invoke(reason: String) {
        bridge.drawShowing = false
        (bridge.activity as? MainActivity)?.hbResume()
        // Single quotes are stripped because the reason is spliced into a single-quoted script
        // literal; for example, can't becomes cant.
        bridge.eval("try{window.onDrawAdError && window.onDrawAdError('0,${reason.replace("'", "")}');}catch(e){}")
    }
}
