/*
 * On dismissal, clears dialogShowing and calls hbResume when the activity is a MainActivity.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.MainActivity

internal class RedEnvelopeDismissCallback(private val bridge: AndroidBridge) : () -> Unit {
    override fun invoke() {
        bridge.dialogShowing = false
        (bridge.activity as? MainActivity)?.hbResume()
    }
}
