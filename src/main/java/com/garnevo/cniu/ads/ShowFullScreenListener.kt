/*
 * Turns a full-screen video ad's show into an AdResult built from its show eCPM info. On close it
 * cancels the gateway's timeout, destroys the mediation manager and calls done.
 */
package com.garnevo.cniu.ads

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import java.util.UUID

// 激励/插屏展示 → AdResult 回调
// 取真实展示 eCPM
class ShowFullScreenListener(
    private val fullAd: TTFullScreenVideoAd,
    private val onShown: (AdResult) -> Unit,
    private val gateway: GroMoreAdGateway,
    private val timeout: Runnable,
    private val done: () -> Unit,
) : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    override fun onAdShow() {
        runCatching {
            val info = fullAd.mediationManager?.showEcpm
            var network = "pangle"
            var requestId = "gm_" + UUID.randomUUID().toString().take(12)
            var slotId = ""
            var ecpmYuan = 0.0
            if (info != null) {
                // Blank or missing fields keep the defaults above, and a non-blank SDK name is
                // mapped through the gateway.
                network = info.sdkName?.takeIf { it.isNotBlank() }?.let { gateway.mapNetwork(it) } ?: network
                requestId = info.requestId?.takeIf { it.isNotBlank() } ?: requestId
                slotId = info.slotId?.takeIf { it.isNotBlank() } ?: slotId
                // The ecpm string is divided by 100, so "150" gives 1.5, and a missing or
                // unparsable value gives 0.0.
                ecpmYuan = (info.ecpm ?: "0").toDoubleOrNull()?.div(100.0) ?: 0.0
            }
            onShown(AdResult(requestId, network, ecpmYuan, gateway.mediation, slotId))
        }
    }
    override fun onAdVideoBarClick() {}
    override fun onAdClose() {
        // Removing the timeout first keeps it from firing after a normal close.
        gateway.main.removeCallbacks(timeout)
        runCatching { fullAd.mediationManager?.destroy() }
        done()
    }
    override fun onVideoComplete() {}
    override fun onSkippedVideo() {}
}
