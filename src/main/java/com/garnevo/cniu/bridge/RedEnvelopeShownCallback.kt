/*
 * When the envelope is shown, calls hbPause if the activity is a MainActivity; any other activity
 * is left alone.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.MainActivity

internal class RedEnvelopeShownCallback(private val bridge: AndroidBridge) : () -> Unit {
    override fun invoke() {
        (bridge.activity as? MainActivity)?.hbPause()
    }
}
