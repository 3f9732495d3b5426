/*
 * Wraps the Sigmob SDK behind AdGateway for rewarded video, interstitial, splash and a
 * self-rendered native card. configure must succeed first, because every entry point checks
 * available and otherwise calls onError at once. Each show method posts its work to the
 * main-thread handler and starts a timeout runnable. A local settled flag lets the first terminal
 * event end the request, and later events return early. Native ad data is tracked per container in
 * nativeHolders, so a new render or destroyContainer destroys the previous ad before the container
 * is reused.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnevo.cniu.util.ImageLoader
import com.sigmob.windad.OnInitializationListener
import com.sigmob.windad.Splash.WindSplashAD
import com.sigmob.windad.Splash.WindSplashADListener
import com.sigmob.windad.Splash.WindSplashAdRequest
import com.sigmob.windad.WindAdError
import com.sigmob.windad.WindAdOptions
import com.sigmob.windad.WindAds
import com.sigmob.windad.natives.NativeADEventListener
import com.sigmob.windad.natives.WindNativeAdData
import com.sigmob.windad.natives.WindNativeAdRequest
import com.sigmob.windad.natives.WindNativeUnifiedAd
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdListener
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdRequest
import com.sigmob.windad.rewardVideo.WindRewardAdRequest
import com.sigmob.windad.rewardVideo.WindRewardInfo
import com.sigmob.windad.rewardVideo.WindRewardVideoAd
import com.sigmob.windad.rewardVideo.WindRewardVideoAdListener
import java.util.UUID

/**
 * Sigmob 广告网关：激励视频、插屏、开屏与自渲染信息流。
 * 所有 SDK 调用都切到主线程执行。
 */
class SigmobAdGateway(private val app: Application) : AdGateway {

    companion object {
        private const val TAG = "SigmobAd"
    }

    /**
     * Volatile because the posted init block and the init listener write it, while callers read it
     * through available and may be on other threads.
     */
    @Volatile private var initialized = false

    /**
     * The same string goes into every AdResult as its mediation field.
     */
    override val mediation: String = "sigmob"

    /**
     * Every SDK request is started from a block posted here, and every timeout runnable is posted
     * to and removed from this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Holds one WindNativeAdData per container. An entry stays until that container is rendered
     * again or destroyContainer removes it.
     */
    private val nativeHolders = HashMap<ViewGroup, WindNativeAdData>()

    override val available: Boolean
        get() = initialized

    /**
     * Null or blank credentials leave initialized false, so every later show call fails fast. If
     * the SDK already reports isInit, the flag is set at once. Otherwise init is posted, and
     * available stays false until onInitializationSuccess fires, so show calls made in that window
     * are rejected with onError.
     */
    fun configure(appId: String?, appKey: String?) {
        if (appId.isNullOrBlank() || appKey.isNullOrBlank()) {
            Log.w(TAG, "Sigmob appId/appKey 未配置，跳过初始化")
            return
        }
        if (WindAds.sharedAds().isInit) { initialized = true; return }
        main.post {
            try {
                WindAds.sharedAds().setPersonalizedAdvertisingOn(true)
                WindAds.sharedAds().init(app.applicationContext, WindAdOptions(appId, appKey), object : OnInitializationListener {
                    override fun onInitializationSuccess() { initialized = true }
                    override fun onInitializationFail(error: String?) { initialized = false }
                })
            } catch (t: Throwable) {
                initialized = false
                Log.e(TAG, "Sigmob 初始化异常（该设备可能不支持）: ${t.message}")
            }
        }
    }

    /**
     * Builds a new AdResult with a random UUID on each call, so every completion, exposure or
     * click gets its own id. ecpm defaults to 0.0; only native exposure passes a parsed value.
     */
    private fun result(pid: String, ecpm: Double = 0.0) = AdResult(
        UUID.randomUUID().toString(),
        "Sigmob",
        ecpm,
        mediation,
        pid,
    )

    /**
     * Loads a rewarded video and shows it as soon as it loads. onComplete fires only when the
     * close event comes after onRewardAdRewarded has set rewarded. A close without that event
     * reports onError.
     */
    override fun showReward(scene: String, placementId: String, onComplete: (AdResult) -> Unit, onError: (String) -> Unit) {
        if (!available) { onError("Sigmob 未初始化"); return }
        if (placementId.isBlank()) { onError("Sigmob 激励广告位未配置"); return }
        main.post {
            // The timeout and the listener closures capture settled, rewarded and ad. settled is
            // the one gate that decides which terminal callback runs.
            var settled = false
            var rewarded = false
            var ad: WindRewardVideoAd? = null
            val timeout = Runnable {
                if (!settled) { settled = true; try { ad?.destroy() } catch (_: Throwable) {}; onError("Sigmob 激励加载超时") }
            }
            // The 12 s timer covers loading only. Load success cancels it, and from then on only
            // close or a play error can end the request.
            main.postDelayed(timeout, 12_000)
            val req = WindRewardAdRequest(placementId, "", HashMap<String, Any>())
            val created = WindRewardVideoAd(req)
            // Assigned before the listener is set, so the timeout and onRewardAdLoadSuccess can
            // reach the instance through ad.
            ad = created
            created.setWindRewardVideoAdListener(object : WindRewardVideoAdListener {
                override fun onRewardAdLoadSuccess(pid: String?) {
                    if (settled) return
                    main.removeCallbacks(timeout)
                    // show is called with null. If it throws, the request settles with a play
                    // error, so the caller is not left waiting for a close event.
                    try { ad?.show(null) } catch (t: Throwable) { settled = true; onError("Sigmob 激励播放异常") }
                }
                override fun onRewardAdPreLoadSuccess(pid: String?) {}
                override fun onRewardAdPreLoadFail(pid: String?) {}
                override fun onRewardAdPlayStart(pid: String?) {}
                override fun onRewardAdPlayEnd(pid: String?) {}
                override fun onRewardAdClicked(pid: String?) {}
                override fun onRewardAdRewarded(info: WindRewardInfo?, pid: String?) { rewarded = true }
                override fun onRewardAdClosed(pid: String?) {
                    if (settled) return; settled = true
                    // Example: rewarded and then closed yields onComplete with ecpm 0.0. Closed
                    // without the reward event yields the not-watched error.
                    if (rewarded) onComplete(result(placementId)) else onError("未完成观看，未获得额度")
                    try { ad?.destroy() } catch (_: Throwable) {}
                }
                override fun onRewardAdLoadError(error: WindAdError?, pid: String?) {
                    // The timer is removed before the settled check, so even a late load error
                    // still cancels it.
                    main.removeCallbacks(timeout)
                    if (settled) return; settled = true
                    onError("Sigmob 激励加载异常")
                    try { ad?.destroy() } catch (_: Throwable) {}
                }
                override fun onRewardAdPlayError(error: WindAdError?, pid: String?) {
                    if (settled) return; settled = true
                    onError("Sigmob 激励播放异常")
                    try { ad?.destroy() } catch (_: Throwable) {}
                }
            })
            // If loadAd throws synchronously, the timer is cancelled and the exception message is
            // reported, unless the timeout has already settled the request.
            try {
                created.loadAd()
            } catch (t: Throwable) {
                main.removeCallbacks(timeout)
                if (!settled) { settled = true; onError("Sigmob激励请求异常 ${t.message}")
                }
            }
        }
    }

    /**
     * Shows an interstitial as soon as it loads. onShown is reported on the show event. onDismiss
     * arrives through finish on close, on a show error or when show throws.
     */
    override fun showInterstitial(
        scene: String,
        placementId: String,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("Sigmob 未初始化"); return }
        if (placementId.isBlank()) { onError("Sigmob 插屏广告位未配置"); return }
        main.post {
            var settled = false
            var ad: WindNewInterstitialAd? = null
            val timeout = Runnable {
                if (!settled) { settled = true; try { ad?.destroy() } catch (_: Throwable) {}; onError("Sigmob 插屏加载超时") }
            }
            // The 10 s load timeout calls only onError. It never calls onDismiss.
            main.postDelayed(timeout, 10_000)
            // The normal end of the request: it settles, cancels the timer, calls onDismiss once
            // and then destroys the ad.
            fun finish() { if (!settled) { settled = true; main.removeCallbacks(timeout); onDismiss(); try { ad?.destroy() } catch (_: Throwable) {} } }
            val req = WindNewInterstitialAdRequest(placementId, "", HashMap<String, Any>())
            val created = WindNewInterstitialAd(req)
            ad = created
            created.setWindNewInterstitialAdListener(object : WindNewInterstitialAdListener {
                override fun onInterstitialAdLoadSuccess(pid: String?) {
                    if (settled) return
                    main.removeCallbacks(timeout)
                    // When show throws, settled is still false, so onError runs first and finish
                    // then calls onDismiss. The caller receives both callbacks, in that order.
                    try { ad?.show(null) } catch (t: Throwable) { onError("Sigmob 插屏播放异常"); finish() }
                }
                override fun onInterstitialAdPreLoadSuccess(pid: String?) {}
                override fun onInterstitialAdPreLoadFail(pid: String?) {}
                // Once the request is settled, a show event is no longer reported, for example one
                // that arrives after the timeout.
                override fun onInterstitialAdShow(pid: String?) { if (settled) return; onShown(result(placementId)) }
                override fun onInterstitialAdClicked(pid: String?) {}
                override fun onInterstitialAdClose(pid: String?) { finish() }
                override fun onInterstitialAdLoadError(error: WindAdError?, pid: String?) {
                    // A load error calls only onError; onDismiss is not called on this path.
                    if (settled) return; settled = true; main.removeCallbacks(timeout)
                    onError("Sigmob 插屏加载异常")
                    try { ad?.destroy() } catch (_: Throwable) {}
                }
                override fun onInterstitialAdShowError(error: WindAdError?, pid: String?) {
                    if (settled) return
                    onError("Sigmob 插屏播放异常"); finish()
                }
            })
            try {
                created.loadAd()
            } catch (t: Throwable) {
                main.removeCallbacks(timeout)
                if (!settled) { settled = true; onError("Sigmob插屏请求异常 ${t.message}") }
            }
        }
    }

    /**
     * Loads a splash into container and shows it. Every ending calls onDismiss and never onError,
     * so the caller cannot tell failure from a normal close.
     */
    override fun showSplash(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("Sigmob 未初始化"); return }
        if (placementId.isBlank()) { onError("Sigmob 开屏广告位未配置"); return }
        main.post {
            var settled = false
            // 最短展示 3s。
            val minShowDurationMs = 3_000L
            var showAt = 0L  // 0 = 还没展示
            var loadTimeoutRunnable: Runnable? = null
            var showTimeoutRunnable: Runnable? = null

            // 统一 finish：补足最短展示时间后再 onDismiss。
            fun finish() {
                // All end paths lead here: both timers, load failure, show error, close and
                // exceptions. The settled flag lets only the first of them schedule onDismiss.
                if (settled) return; settled = true
                loadTimeoutRunnable?.let { main.removeCallbacks(it) }
                showTimeoutRunnable?.let { main.removeCallbacks(it) }
                // Example: shown at 1,000 ms and closed at 2,200 ms gives elapsed 1,200, so
                // onDismiss runs 1,800 ms later. If the splash was never shown, elapsed is
                // Long.MAX_VALUE and onDismiss runs at once.
                val elapsed = if (showAt > 0) System.currentTimeMillis() - showAt else Long.MAX_VALUE
                if (elapsed < minShowDurationMs) {
                    main.postDelayed({ onDismiss() }, minShowDurationMs - elapsed)
                } else {
                    onDismiss()
                }
            }

            // If no show event arrives within 10 s, this timer ends the splash through finish.
            loadTimeoutRunnable = Runnable { finish() }
            main.postDelayed(loadTimeoutRunnable, 10_000)

            val req = try {
                WindSplashAdRequest(placementId, "", HashMap<String, Any>()).also { it.fetchDelay = 10000 }
            } catch (_: Throwable) { finish(); return@post }

            try {
                val splash = WindSplashAD(req, object : WindSplashADListener {
                    override fun onSplashAdShow(pid: String?) {
                        // A show after a timer or a failure already ended the splash is not reported.
                        if (settled) return
                        // showAt is the start point from which finish measures the minimum display
                        // time.
                        showAt = System.currentTimeMillis()
                        loadTimeoutRunnable?.let { main.removeCallbacks(it) }
                        // 展示后兜底：超时仍未关闭则强制收尾。
                        showTimeoutRunnable = Runnable { finish() }
                        main.postDelayed(showTimeoutRunnable!!, 30_000L)
                        onShown(result(placementId))
                    }
                    override fun onSplashAdLoadSuccess(pid: String?) {}
                    // Load failure, show error and close all end through finish. Skip does not end
                    // the splash by itself; only these events or the timers do.
                    override fun onSplashAdLoadFail(error: WindAdError?, pid: String?) { finish() }
                    override fun onSplashAdShowError(error: WindAdError?, pid: String?) { finish() }
                    override fun onSplashAdClick(pid: String?) {}
                    override fun onSplashAdClose(pid: String?) { finish() }
                    override fun onSplashAdSkip(pid: String?) {}
                })
                splash.loadAndShow(container)
            } catch (t: Throwable) {
                finish()
            }
        }
    }

    /**
     * Requests one native ad with an 8 s timeout and renders the first returned item. A null or
     * empty list is reported as having no material.
     */
    override fun loadNativeExpress(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        widthDp: Float,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("Sigmob 未初始化"); return }
        if (placementId.isBlank()) { onError("Sigmob 信息流广告位未配置"); return }
        main.post {
            var settled = false
            // This timeout has nothing to destroy, because no ad object is kept before load
            // returns.
            val timeout = Runnable { if (!settled) { settled = true; onError("Sigmob 信息流加载超时") } }
            main.postDelayed(timeout, 8_000)
            try {
                val req = WindNativeAdRequest(placementId, "", HashMap<String, Any>())
                val unified = WindNativeUnifiedAd(req)
                // 自渲染信息流：拿到 WindNativeAdData 后由 renderNative 绑定视图。
                unified.setNativeAdLoadListener(object : WindNativeUnifiedAd.WindNativeAdLoadListener {
                    override fun onAdLoad(ads: MutableList<WindNativeAdData>?, pid: String?) {
                        if (settled) return; settled = true; main.removeCallbacks(timeout)
                        // getOrNull(0) handles both a null list and an empty one.
                        val data = ads?.getOrNull(0)
                        if (data == null) { onError("Sigmob 信息流无素材"); return }
                        renderNative(activity, data, placementId, container, widthDp, onShown, onClick, onError)
                    }
                    override fun onAdError(error: WindAdError?, pid: String?) {
                        if (settled) return; settled = true; main.removeCallbacks(timeout)
                        onError("Sigmob 信息流加载异常")
                    }
                })
                unified.loadAd(1)
            } catch (t: Throwable) {
                main.removeCallbacks(timeout)
                if (!settled) { settled = true; onError("Sigmob信息流请求异常 ${t.message}") }
            }
        }
    }

    /**
     * 图文信息流自渲染：对拿到的 WindNativeAdData 用 bindViewForInteraction 绑定视图。
     * 点击媒体区或按钮（CTA）才跳转；图标图片走共享 [ImageLoader]。
     */
    private fun renderNative(
        activity: Activity,
        data: WindNativeAdData,
        placementId: String,
        container: ViewGroup,
        widthDp: Float,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Any exception while building or binding the card is reported through onError and does
        // not propagate into the load listener.
        try {
            // 先销毁该容器上一个广告，再重新绑定。
            nativeHolders.remove(container)?.let { stale -> try { stale.destroy() } catch (_: Throwable) {} }
            // Clearing the container also drops the previous card, so each container shows only
            // one ad card.
            container.removeAllViews()

            val d = activity.resources.displayMetrics.density
            // Example: at density 3.0 the padding is 30 px, and the half padding used for the
            // margins is 15 px.
            val pad = (10 * d).toInt()

            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(Color.WHITE); cornerRadius = 12f * d
                }
                setPadding(pad, pad, pad, pad)
            }

            // 1) 标题
            card.addView(TextView(activity).apply {
                text = data.title ?: "广告"; setTextColor(Color.parseColor("#222222"))
                textSize = 15f; maxLines = 2
            })
            // 2) 媒体区
            val mediaContainer = FrameLayout(activity)
            card.addView(mediaContainer, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 160f),
            ).apply { topMargin = pad / 2 })
            // A failure in media binding is swallowed, so the card still renders with an empty 160
            // dp media area.
            try {
                data.bindMediaView(mediaContainer, object : WindNativeAdData.NativeADMediaListener {
                    override fun onVideoLoad() {}
                    override fun onVideoError(error: WindAdError?) {}
                    override fun onVideoStart() {}
                    override fun onVideoPause() {}
                    override fun onVideoResume() {}
                    override fun onVideoCompleted() {}
                })
            } catch (_: Throwable) {}
            // 3) icon + desc + cta 行
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // The icon image comes from the shared ImageLoader, not from the SDK binding.
            row.addView(ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(activity, 36f), dp(activity, 36f)); scaleType = ImageView.ScaleType.CENTER_CROP
            }.also { ImageLoader.into(it, data.iconUrl) })
            row.addView(TextView(activity).apply {
                text = data.desc ?: ""; setTextColor(Color.parseColor("#888888")); textSize = 12f; maxLines = 1
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = pad })
            val ctaView = TextView(activity).apply {
                text = data.ctaText ?: "查看详情"; setTextColor(Color.parseColor("#1677FF")); textSize = 13f
                setPadding(pad, pad / 2, pad, pad / 2)
            }
            row.addView(ctaView)
            card.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 })
            // 4) 广告标识（adLogo，可用则展示）
            try {
                // The logo is added only when adLogo is non-null, and any error while reading it
                // is ignored.
                data.adLogo?.let { logo ->
                    card.addView(ImageView(activity).apply { setImageBitmap(logo) }, LinearLayout.LayoutParams(dp(activity, 36f), dp(activity, 14f)))
                }
            } catch (_: Throwable) {}

            container.addView(card)
            container.visibility = View.VISIBLE
            // The data is recorded only after the card is attached, so destroyContainer and the
            // next render can destroy it.
            nativeHolders[container] = data

            // The same list is passed for both click-view arguments of bindViewForInteraction,
            // with the whole card as the root view.
            val clickViews: List<View> = listOf(mediaContainer, ctaView)
            data.bindViewForInteraction(card, clickViews, clickViews, null, object : NativeADEventListener {
                override fun onAdExposed() {
                    // Exposure carries the ecpm parsed from data.ecpm, while clicks report 0.0, so
                    // only the onShown result holds a price.
                    onShown(result(placementId, parseEcpm(data.ecpm)))
                }
                override fun onAdClicked() {
                    onClick(result(placementId))
                }
                override fun onAdDetailShow() {}
                override fun onAdDetailDismiss() {}
                override fun onAdError(error: WindAdError?) {}
            })
        } catch (t: Throwable) {
            onError("Sigmob 信息流渲染异常 ${t.message}")
        }
    }

    /**
     * Example: "12.5" gives 12.5, while null, blank or "abc" give 0.0.
     */
    private fun parseEcpm(s: String?): Double = s?.toDoubleOrNull() ?: 0.0

    /**
     * Rounds to the nearest pixel. At density 2.75, 36 dp is 99.0, plus 0.5 gives 99.5, which
     * truncates to 99. At density 3.0, 160 dp gives 480.
     */
    private fun dp(activity: Activity, v: Float): Int = (activity.resources.displayMetrics.density * v + 0.5f).toInt()

    /**
     * Destroys the ad data tracked for container, if there is any, and then clears its views. A
     * container with no entry is simply cleared.
     */
    override fun destroyContainer(container: ViewGroup) {
        nativeHolders.remove(container)?.let { try { it.destroy() } catch (_: Throwable) {} }
        container.removeAllViews()
    }
}
