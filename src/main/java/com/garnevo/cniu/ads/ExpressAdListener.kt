/*
 * Receives the result of an express ad load, keeps the first ad, and sets it up for rendering. The
 * shared settled flag decides between this callback and the timeout runnable: if the flag is
 * already set, the ad is destroyed; otherwise this callback sets it and removes the timeout.
 * gateway.expressByContainer keeps one ad per container and destroys the previous one when it is
 * replaced. ExpressAdInteractionListener is attached before render() so that the render callbacks
 * reach it.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import kotlin.jvm.internal.Ref

/**
 * 单个广告样式（横幅/插屏）加载结果回调。
 * 调用处：`loadExpress`。
 */
internal class ExpressAdListener(
    private val settled: Ref.BooleanRef,
    private val isBanner: Boolean,
    private val placementId: String,
    private val gateway: GroMoreAdGateway,
    private val scene: String,
    private val onError: (String) -> Unit,
    private val timeout: Runnable,
    private val container: ViewGroup,
    private val onClick: (AdResult) -> Unit,
    private val onShown: (AdResult) -> Unit,
    private val activity: Activity
) : TTAdNative.NativeExpressAdListener {
    override fun onError(code: Int, msg: String?) {
        loadExpressFail(
            settled, isBanner, placementId, gateway, scene, onError,
            "加载失败 $code ${msg ?: ""}"
        )
    }

    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
        // A null or empty list counts as a failure. Only the first ad is used, and any others in
        // the list are not touched.
        val ad = ads?.firstOrNull() ?: run {
            loadExpressFail(
                settled, isBanner, placementId, gateway, scene, onError,
                "广告对象为空"
            )
            return
        }
        // Once settled is true the ad is no longer wanted, so it is destroyed rather than shown.
        if (settled.element) {
            ad.destroy()
            return
        }
        settled.element = true
        gateway.main.removeCallbacks(timeout)

        if (isBanner) {
            // 横幅设置轮播间隔，不支持时忽略
            runCatching { ad.setSlideIntervalTime(30) }
        }
        // 同一 container 先销毁旧广告再缓存新广告
        gateway.expressByContainer[container]?.let {
            runCatching { it.destroy() }
        }
        gateway.expressByContainer[container] = ad
        ad.setExpressInteractionListener(
            ExpressAdInteractionListener(
                onClick, gateway, ad, placementId, onShown, settled, isBanner, scene,
                onError, container, activity
            )
        )
        // render 异常走失败回调
        runCatching { ad.render() }
            .onFailure {
                loadExpressFail(
                    settled, isBanner, placementId, gateway, scene, onError,
                    "render 异常 ${it.message}"
                )
            }
    }

}
