/*
 * Handles the events of one loaded express ad, whether banner or interstitial. A click or show is
 * turned into an AdResult through gateway.toAdResult and passed to the caller's callback. A render
 * failure is reported through loadExpressFail and the ad is destroyed. A render success posts a
 * main-thread task that replaces the container's content with the ad's view, sized by whether the
 * ad is a banner.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import kotlin.jvm.internal.Ref

/**
 * 单个广告样式（横幅/插屏）点击 + 挂载。
 * 调用处：[ExpressAdListener.onNativeExpressAdLoad]。
 */
internal class ExpressAdInteractionListener(
    private val onClick: (AdResult) -> Unit,
    private val gateway: GroMoreAdGateway,
    private val ad: TTNativeExpressAd,
    private val placementId: String,
    private val onShown: (AdResult) -> Unit,
    private val settled: Ref.BooleanRef,
    private val isBanner: Boolean,
    private val scene: String,
    private val onError: (String) -> Unit,
    private val container: ViewGroup,
    private val activity: Activity
) : TTNativeExpressAd.ExpressAdInteractionListener {
    override fun onAdClicked(view: View?, type: Int) {
        onClick(gateway.toAdResult(ad, placementId))
    }

    override fun onAdShow(view: View?, type: Int) {
        onShown(gateway.toAdResult(ad, placementId))
    }

    override fun onRenderFail(view: View?, msg: String?, code: Int) {
        loadExpressFail(
            settled, isBanner, placementId, gateway, scene, onError,
            "渲染失败 $code ${msg ?: ""}"
        )
        // Destroy is wrapped so that an exception from it cannot escape the callback after the
        // failure has already been reported.
        runCatching { ad.destroy() }
    }

    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
        gateway.main.post {
            try {
                container.removeAllViews()
                // If the SDK returns no view, the container stays emptied and no error is
                // reported.
                val v = ad.expressAdView ?: return@post
                // 关键：先从旧 parent 摘离（防重复 add 抛 IllegalStateException "child already has a parent"）
                (v.parent as? ViewGroup)?.removeView(v)
                // 宽度 MATCH_PARENT + gravity CENTER_HORIZONTAL
                container.addView(
                    v,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        when {
                            // 横幅固定 80dp；其余按渲染高度（像素）换算成 dp 后再转像素
                            isBanner -> gateway.dp(activity, 80f)
                            // The render height is treated as pixels and divided by density before
                            // gateway.dp is applied. For example, a height of 300f at density 2.0
                            // gives 150f.
                            height > 0f -> gateway.dp(activity, height / activity.resources.displayMetrics.density)
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    ).apply { gravity = Gravity.CENTER_HORIZONTAL }
                )
                // The container becomes visible only after the view is added. Any exception in
                // this block is reported through loadExpressFail.
                container.visibility = View.VISIBLE
            } catch (t: Throwable) {
                loadExpressFail(
                    settled, isBanner, placementId, gateway, scene, onError,
                    "挂载失败 ${t.message}"
                )
            }
        }
    }

}
