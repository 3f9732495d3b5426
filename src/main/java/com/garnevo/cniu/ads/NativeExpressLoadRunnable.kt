/*
 * Keeps the placement, target container, width in dp and callbacks of one native ad request and
 * forwards them unchanged to gateway.runNativeExpressLoad when run is called.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.ViewGroup

// 委托 TopOnAdGateway 执行信息流加载的 Runnable。
internal class NativeExpressLoadRunnable(
    private val gateway: TopOnAdGateway,
    private val activity: Activity,
    private val placementId: String,
    private val onError: (String) -> Unit,
    private val container: ViewGroup,
    private val widthDp: Float,
    private val onShown: (AdResult) -> Unit,
    private val onClick: (AdResult) -> Unit,
) : Runnable {
    override fun run() {
        gateway.runNativeExpressLoad(
            activity = activity,
            placementId = placementId,
            onError = onError,
            container = container,
            widthDp = widthDp,
            onShown = onShown,
            onClick = onClick,
        )
    }
}
