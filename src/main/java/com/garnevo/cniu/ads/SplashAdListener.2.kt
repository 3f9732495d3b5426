package com.garnevo.cniu.ads

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener

import kotlin.jvm.internal.Ref

/** 开屏回调。 */
internal class SplashAdListener(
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
        // A timed-out load, a null ad or an ad that isn't ready all close right away rather than
        // waiting for the 3 s show timeout.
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
        // The runnable is kept in the shared ref so onAdShow can cancel it and showSplashDone
        // receives it.
        showTimeoutRunnable.element = st
        // The timeout is posted before show() so the splash still closes if onAdShow never arrives
        // after 3000 ms.
        gateway.main.postDelayed(st, 3000L)
        Log.i("TopOnAdGateway", "塔酷开屏调用 ad.show()")
        // A show() exception is logged to diagnostics under code "show_exception" and ends the
        // splash straight away.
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
        // The show time is passed on to showSplashDone together with minShowDurationMs.
        showAt.element = System.currentTimeMillis()
        onShown(gateway.toResult(info, placementId))
    }

    override fun onAdClick(info: ATAdInfo) {
        Log.i("TopOnAdGateway", "塔酷开屏 onAdClick")
    }

    override fun onAdDismiss(info: ATAdInfo, extra: ATSplashAdExtraInfo?) {
        Log.i("TopOnAdGateway", "塔酷开屏 onAdDismiss")
        // Every ending path (dismiss, no fill, load timeout, unusable ad, show timeout) shares the
        // same showSplashDone state refs.
        showSplashDone(
            settled, loadTimeoutRunnable, showTimeoutRunnable, showAt,
            minShowDurationMs, gateway, onDismiss,
        )
    }
}
