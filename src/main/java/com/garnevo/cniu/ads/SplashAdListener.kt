package com.garnevo.cniu.ads

import com.bytedance.sdk.openadsdk.CSJSplashAd
import kotlin.jvm.internal.Ref
import java.util.UUID

/**
 * 开屏渲染成功后注册的展示/点击/关闭事件回调。
 * 调用处：[CSJSplashListener.onSplashRenderSuccess]。
 */
internal class SplashAdListener(
    private val showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val showAt: Ref.LongRef,
    private val placementId: String,
    private val splash: CSJSplashAd,
    private val onShown: (AdResult) -> Unit,
    private val gateway: GroMoreAdGateway,
    private val settled: Ref.BooleanRef,
    private val loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val minShowDurationMs: Long,
    private val onDismiss: () -> Unit
) : CSJSplashAd.SplashAdListener {
    override fun onSplashAdShow(ad: CSJSplashAd?) {
        // Showing cancels the pending show timeout. showAt records the start time used against
        // minShowDurationMs.
        showTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        showAt.element = System.currentTimeMillis()
        // 从 mediationManager.showEcpm 读取本次展示的竞价信息，读不到时用默认值
        var network = "pangle"
        var ecpm = 0.0
        // The fallback id is "gm_" plus the first 12 chars of a random UUID, e.g.
        // "gm_1f0c2a9b-7d3".
        var reqId = "gm_" + UUID.randomUUID().toString().take(12)
        var slotId = placementId
        try {
            // Any exception here is swallowed, and fields already read keep their values. For
            // example, ecpm "1250" becomes 12.5, and an unparsable value becomes 0.0.
            splash.mediationManager?.showEcpm?.let { ecpmInfo ->
                ecpmInfo.sdkName?.takeIf { it.isNotBlank() }?.let {
                    network = gateway.mapNetwork(it)
                }
                ecpmInfo.requestId?.takeIf { it.isNotBlank() }?.let { reqId = it }
                ecpmInfo.slotId?.takeIf { it.isNotBlank() }?.let { slotId = it }
                // ecpm 字符串除以 100 换算，解析失败记 0
                ecpm = (ecpmInfo.ecpm ?: "0").toDoubleOrNull()?.let { it / 100.0 } ?: 0.0
            }
        } catch (_: Throwable) {}
        // This fires on every show callback, with defaults when no bidding info is available.
        onShown(AdResult(reqId, network, ecpm, gateway.mediation, slotId))
    }

    /**
     * Clicks are not reported for splash ads.
     */
    override fun onSplashAdClick(ad: CSJSplashAd?) {}

    override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
        // 先销毁 mediationManager，再走结束流程
        runCatching { splash.mediationManager?.destroy() }
        loadSplashDone(
            settled, loadTimeoutRunnable, showTimeoutRunnable, showAt, minShowDurationMs,
            gateway, onDismiss
        )
    }

}
