/*
 * Receives the GroMore SDK initialization result and mirrors it onto the gateway's sdkReady flag,
 * clearing initing in both cases; failures are logged with code and message and also reported
 * through diag.
 */
package com.garnevo.cniu.ads

import android.util.Log

import com.bytedance.sdk.openadsdk.TTAdSdk

private const val TAG = "GroMoreAdGateway"

internal class GroMoreAdGatewayConfigureCallback(
    private val gateway: GroMoreAdGateway,
    private val appId: String,
) : TTAdSdk.Callback {
    override fun success() {
        gateway.sdkReady = true
        gateway.initing = false
        Log.i(TAG, "GroMore 融合 SDK 初始化成功")
    }
    override fun fail(code: Int, msg: String?) {
        gateway.sdkReady = false
        gateway.initing = false
        Log.e(TAG, "GroMore 融合 SDK 初始化失败 code=$code msg=$msg")
        gateway.diag(0, "init", appId, code.toString(), msg)
    }
}
