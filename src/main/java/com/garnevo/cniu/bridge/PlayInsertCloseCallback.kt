/*
 * Runs when the interstitial closes: clears drawShowing, calls hbResume when the activity is a
 * MainActivity, then calls window.onDrawAdClose if the page defines it.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.MainActivity

internal class PlayInsertCloseCallback(private val bridge: AndroidBridge) : () -> Unit {
    override fun invoke() {
        bridge.drawShowing = false
        (bridge.activity as? MainActivity)?.hbResume()
        bridge.eval("try{window.onDrawAdClose && window.onDrawAdClose();}catch(e){}")
    }
}
