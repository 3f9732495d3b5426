/*
 * Handles the load and render results of a splash ad request, and either reports a failure or
 * mounts the rendered ad into the container. Every failure path passes the same shared Ref holders
 * (the settled flag and the load and show timeout runnables) to loadSplashFail, so state set here,
 * by the caller and by SplashAdListener is seen by all of them. When rendering succeeds, it
 * replaces the load timeout with a 3 s show timeout, registers SplashAdListener, and then posts
 * the view mount to the main handler.
 */
package com.garnevo.cniu.ads

import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import kotlin.jvm.internal.Ref

/**
 * `loadSplashAd` 的结果回调。
 * 调用处：[GroMoreAdGateway.loadSplash]。
 */
internal class CSJSplashListener(
    private val settled: Ref.BooleanRef,
    private val loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val placementId: String,
    private val gateway: GroMoreAdGateway,
    private val onError: (String) -> Unit,
    private val showAt: Ref.LongRef,
    private val minShowDurationMs: Long,
    private val onDismiss: () -> Unit,
    private val onShown: (AdResult) -> Unit,
    private val container: ViewGroup
) : TTAdNative.CSJSplashAdListener {
    /**
     * A successful load needs no action here, because the ad is used only once
     * onSplashRenderSuccess delivers it.
     */
    override fun onSplashLoadSuccess(ad: CSJSplashAd?) {}

    /**
     * A null error is reported with code -1 and empty message text.
     */
    override fun onSplashLoadFail(error: CSJAdError?) {
        loadSplashFail(
            settled, loadTimeoutRunnable, showTimeoutRunnable, placementId, gateway, onError,
            "开屏加载失败 ${error?.code ?: -1} ${error?.msg ?: ""}"
        )
    }

    override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
        // 广告对象为空时走失败路径
        if (ad == null) {
            loadSplashFail(
                settled, loadTimeoutRunnable, showTimeoutRunnable, placementId, gateway,
                onError, "开屏广告对象为空"
            )
            return
        }
        val splash: CSJSplashAd = ad
        // 已结束（超时、失败或关闭）则忽略本次渲染成功
        if (settled.element) return
        // 渲染成功：停加载超时，启动 3s 展示超时
        loadTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        // Unless onSplashAdShow removes it first, this runnable fires after 3,000 ms and ends the
        // splash through loadSplashDone, using the same shared state and minimum show duration.
        val st = Runnable {
            loadSplashDone(
                settled, loadTimeoutRunnable, showTimeoutRunnable, showAt, minShowDurationMs,
                gateway, onDismiss
            )
        }
        // The runnable is kept in the shared ref so that SplashAdListener.onSplashAdShow can
        // cancel it once the ad shows.
        showTimeoutRunnable.element = st
        gateway.main.postDelayed(st, 3_000)

        // 在 showSplashView 之前注册展示/点击/关闭回调
        splash.setSplashAdListener(
            SplashAdListener(
                showTimeoutRunnable, showAt, placementId, splash, onShown, gateway,
                settled, loadTimeoutRunnable, minShowDurationMs, onDismiss
            )
        )
        // 在主线程挂载开屏视图
        gateway.main.post {
            try {
                // Clearing the container first leaves only the splash view in it. Any throw from
                // mounting goes to loadSplashFail instead of escaping the posted task.
                container.removeAllViews()
                splash.showSplashView(container)
            } catch (t: Throwable) {
                loadSplashFail(
                    settled, loadTimeoutRunnable, showTimeoutRunnable, placementId, gateway,
                    onError, "开屏挂载失败 ${t.message}"
                )
            }
        }
    }

    override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
        loadSplashFail(
            settled, loadTimeoutRunnable, showTimeoutRunnable, placementId, gateway, onError,
            "开屏渲染失败 ${error?.code ?: -1} ${error?.msg ?: ""}"
        )
    }

}
