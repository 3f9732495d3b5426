/*
 * When the red envelope closes, calls one of two page functions with an empty string:
 * onRedEnvelopeClose if happy is true, otherwise onRedEnvelopeReceiveClose.
 */
package com.garnevo.cniu.bridge

internal class RedEnvelopeCloseCallback(private val bridge: AndroidBridge) : (Boolean) -> Unit {
    override fun invoke(happy: Boolean) {
        val fn = if (happy) "onRedEnvelopeClose" else "onRedEnvelopeReceiveClose"
        bridge.eval("try{window.$fn && window.$fn('');}catch(e){}")
    }
}
