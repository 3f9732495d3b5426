/*
 * Holds two splash event listeners that end a splash through shared Ref state. SplashAdListener is
 * attached to a rendered CSJ splash: when the ad shows, it cancels the show timeout, records the
 * show time and builds an AdResult from the mediation eCPM info; when the ad closes, it destroys
 * the mediation manager and calls loadSplashDone. TopOnSplashAdListener drives an ATSplashAd from
 * load to dismissal: a usable ad gets a 3 s show timeout and is shown, while unusable loads, load
 * timeouts, no-fill, show exceptions and dismissal all call showSplashDone. Both listeners write
 * showAt when the ad shows and pass it to the done function together with minShowDurationMs.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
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
        // Cancels the 3 s show timeout posted in CSJSplashListener.onSplashRenderSuccess, so that
        // timeout cannot end a splash that did show.
        showTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        // The show time is kept in the shared ref, and loadSplashDone later receives it together
        // with minShowDurationMs.
        showAt.element = System.currentTimeMillis()
        // 从 mediationManager.showEcpm 读取本次展示的竞价信息，读不到时用默认值
        var network = "pangle"
        var ecpm = 0.0
        // The fallback request id is "gm_" plus the first 12 characters of a random UUID, for
        // example gm_3f2a9c1b-7d4.
        var reqId = "gm_" + UUID.randomUUID().toString().take(12)
        var slotId = placementId
        try {
            // Each field replaces its default only when it is present and not blank. The eCPM
            // string is divided by 100, so "1250" becomes 12.5, and a value that cannot be parsed
            // gives 0.0.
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
        // Any exception while reading the info is swallowed, so onShown is still called with
        // whatever values were set before the exception.
        onShown(AdResult(reqId, network, ecpm, gateway.mediation, slotId))
    }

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

/** 塔酷开屏回调。 */
internal class TopOnSplashAdListener(
    private val splash: Ref.ObjectRef<ATSplashAd?>,
    private val loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val gateway: TopOnAdGateway,
    private val settled: Ref.BooleanRef,
    private val showAt: Ref.LongRef,
    private val minShowDurationMs: Long,
    private val onDismiss: () -> Unit,
    private val activity: Activity,
    private val container: ViewGroup,
    private val placementId: String,
    private val onShown: (AdResult) -> Unit,
) : ATSplashAdListener {
    override fun onAdLoaded(isTimeout: Boolean) {
        val ad = splash.element
        Log.i("TopOnAdGateway", "塔酷开屏加载成功 timeout=$isTimeout ready=${ad?.isAdReady}")
        // The load counts as unusable if the SDK flagged a timeout, the holder has no ad, or
        // isAdReady is false.
        if (isTimeout || ad == null || !ad.isAdReady) {
            // 加载成功但广告不可用—— 直接关闭，不要等 3 秒超时
            Log.w("TopOnAdGateway", "塔酷开屏加载成功但不可用，直接关闭")
            showSplashDone(
                settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
                minShowDurationMs, gateway, onDismiss,
            )
            return
        }
        // 加载成功且广告可用 → 清除加载超时定时器，设置短超时等待 onAdShow
        loadTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        // 设 3 秒超时：若 onAdShow 未在 3 秒内触发，直接关闭
        val st = Runnable {
            Log.w("TopOnAdGateway", "塔酷开屏展示超时（3s未收到onAdShow），关闭")
            showSplashDone(
                settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
                minShowDurationMs, gateway, onDismiss,
            )
        }
        // The show timeout is stored in the shared ref and posted before show() is called, so
        // onAdShow can remove it even if onAdShow fires during that call.
        showTimeoutRunnable.element = st
        gateway.main.postDelayed(st, 3000L)
        Log.i("TopOnAdGateway", "塔酷开屏调用 ad.show()")
        // If show() throws, the exception is logged, sent to gateway.diag, and the splash ends at
        // once instead of waiting for the show timeout.
        runCatching { ad.show(activity, container) }.onFailure { e ->
            Log.e("TopOnAdGateway", "塔酷开屏 show 异常: ${e.message}", e)
            gateway.diag(5, "splash", placementId, "show_exception", e.message)
            showSplashDone(
                settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
                minShowDurationMs, gateway, onDismiss,
            )
        }
    }

    override fun onAdLoadTimeout() {
        Log.w("TopOnAdGateway", "塔酷开屏 onAdLoadTimeout")
        showSplashDone(
            settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
            minShowDurationMs, gateway, onDismiss,
        )
    }

    override fun onNoAdError(error: AdError) {
        Log.w("TopOnAdGateway", "塔酷开屏 onNoAdError code=${error.code} desc=${error.desc}")
        // A null error code is reported as "unknown", and the full error info is used in
        // preference to desc when it is present.
        gateway.diag(
            5,
            "splash",
            placementId,
            error.code ?: "unknown",
            "开屏无填充 ${error.fullErrorInfo ?: error.desc}",
        )
        showSplashDone(
            settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
            minShowDurationMs, gateway, onDismiss,
        )
    }

    override fun onAdShow(info: ATAdInfo) {
        Log.i("TopOnAdGateway", "塔酷开屏 onAdShow 展示成功")
        // 广告成功展示 → 清除短超时定时器
        showTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        showAt.element = System.currentTimeMillis()
        // The AdResult comes from gateway.toResult on the show info, whereas the CSJ path builds
        // it from the mediation eCPM fields.
        onShown(gateway.toResult(info, placementId))
    }

    /**
     * Clicks are only logged, and this class has no click callback to forward them to.
     */
    override fun onAdClick(info: ATAdInfo) {
        Log.i("TopOnAdGateway", "塔酷开屏 onAdClick")
    }

    override fun onAdDismiss(info: ATAdInfo, extra: ATSplashAdExtraInfo?) {
        Log.i("TopOnAdGateway", "塔酷开屏 onAdDismiss")
        showSplashDone(
            settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
            minShowDurationMs, gateway, onDismiss,
        )
    }
}
