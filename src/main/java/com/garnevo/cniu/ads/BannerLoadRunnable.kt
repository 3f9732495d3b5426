/*
 * Captures the arguments of one banner load and passes them unchanged to gateway.runBannerLoad
 * each time run is called, so the load can be handed around as a plain Runnable.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.ViewGroup

// 委托 TopOnAdGateway 执行 Banner 加载的 Runnable。
internal class BannerLoadRunnable(
    private val gateway: TopOnAdGateway,
    private val container: ViewGroup,
    private val activity: Activity,
    private val placementId: String,
    private val onError: (String) -> Unit,
    private val onClick: (AdResult) -> Unit,
    private val onShown: (AdResult) -> Unit,
) : Runnable {
    override fun run() {
        gateway.runBannerLoad(
            container = container,
            activity = activity,
            placementId = placementId,
            onError = onError,
            onClick = onClick,
            onShown = onShown,
        )
    }
}
