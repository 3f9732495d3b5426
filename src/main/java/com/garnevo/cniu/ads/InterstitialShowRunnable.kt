/*
 * Holds the scene, placement and callbacks of one interstitial request and passes them unchanged
 * to gateway.runInterstitialShow whenever run is called, so the request can be queued as a plain
 * Runnable.
 */
package com.garnevo.cniu.ads

import android.app.Activity

// 委托 TopOnAdGateway 执行插全屏加载与展示的 Runnable。
internal class InterstitialShowRunnable(
    private val gateway: TopOnAdGateway,
    private val activity: Activity,
    private val scene: String,
    private val placementId: String,
    private val onError: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onShown: (AdResult) -> Unit,
) : Runnable {
    override fun run() {
        gateway.runInterstitialShow(
            activity = activity,
            scene = scene,
            placementId = placementId,
            onError = onError,
            onDismiss = onDismiss,
            onShown = onShown,
        )
    }
}
