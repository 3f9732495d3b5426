/*
 * Wraps the TopOn/Taku ATSDK behind AdGateway. configure posts SDK init to the main Handler and
 * sets sdkReady, which every show/load entry point checks before posting its own work to the same
 * Handler. Each request (reward, interstitial, banner, native, splash) arms a delayed timeout
 * Runnable, attaches an SDK listener and then calls load. The first of listener result, timeout or
 * load exception sets a settled flag, and the guarded paths ignore later outcomes. Errors go
 * through diag, which logs, toasts in test mode and launches diagReport on an IO coroutine; banner
 * and native objects are kept per container so a reload or destroyContainer can release the
 * previous one.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.app.Application
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.NativeAd
import com.anythink.nativead.api.ATNativePrepareInfo
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.garnevo.cniu.App
import com.garnevo.cniu.util.ImageLoader
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 塔酷（TopOn / Taku）广告网关，通过独立的 appId/appKey 初始化。
 *
 * 全部 ATSDK 调用经主线程；带超时兜底与 load_exception 诊断，广告链路异常不拖垮业务流程。
 */
class TopOnAdGateway(internal val app: Application) : AdGateway {

    companion object {
        private const val TAG = "TopOnAdGateway"
    }

    /**
     * Passed as the mediation field to diagReport and to every AdResult built by toResult.
     */
    override val mediation = "taku"

    /**
     * Written only inside the init block posted by configure, but read from any thread through
     * available. It stays false until that posted block has run, so a show call made right after
     * configure is rejected with the "未初始化" error.
     */
    @Volatile private var sdkReady = false
    override val available: Boolean get() = sdkReady

    /**
     * Every timeout and guard is posted to and removed from this one Handler. removeCallbacks only
     * matches the same Runnable instance, so each request keeps its own Runnable objects and
     * passes them to the helper functions. It is internal so the top-level helpers can reach it.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing diagReport from cancelling the scope, so later reports can
     * still launch.
     */
    private val diagScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 测试模式：开启后错误 Toast 弹窗显示具体错误码，并打开 SDK 网络日志
    @Volatile internal var testMode = false
    // 防重复初始化：记录上次配置的 appId/appKey，变化才重新 init
    @Volatile private var configuredAppId = ""
    @Volatile private var configuredAppKey = ""

    /** 记一条广告错误：测试模式下 Toast 弹出错误码；并在后台协程中记录。 */
    fun diag(adType: Int, scene: String, placement: String, code: String, msg: String?) {
        // adType follows the numbering used in this class: 0 init, 1 reward, 2 interstitial, 3
        // banner, 4 native, 5 splash.
        Log.w(TAG, "塔酷广告错误[$adType] code=$code ${msg ?: ""} scene=$scene placement=$placement")
        if (testMode) {
            // diag is called from SDK callbacks and from the init catch block, so the Toast is
            // posted to the main thread. runCatching keeps a Toast failure from throwing inside
            // the Handler.
            main.post {
                runCatching {
                    Toast.makeText(app, "广告加载失败[$adType] code=$code", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reporting runs on the IO scope, so the calling callback, often on the main thread, is
        // not blocked by it.
        diagScope.launch { diagReport(scene, placement, code, msg, mediation, adType) }
    }

    /**
     * 以「塔酷」的 appId/appKey 初始化 SDK。
     * appId 或 appKey 为空则不初始化（其他网关兜底）。幂等：appId/appKey 未变化且已就绪则跳过重复初始化。
     * @param testMode 测试模式开关：开启时错误 Toast 显示错误码 + 打开 ATSDK 网络日志。
     */
    fun configure(appId: String?, appKey: String?, testMode: Boolean = false) {
        // A null value and a blank value both become empty. For example, appId " " trims to "",
        // the method returns, and testMode and the stored credentials stay unchanged.
        val id = appId.orEmpty().trim()
        val key = appKey.orEmpty().trim()
        if (id.isEmpty() || key.isEmpty()) {
            Log.w(TAG, "塔酷 AppID/AppKey 未配置，跳过初始化（回落其他网关）")
            return
        }
        // testMode is updated even when the init below is skipped. A later call with the same
        // credentials therefore changes diag's Toast behaviour, but not ATSDK.setNetworkLogDebug,
        // which runs only inside the posted init.
        this.testMode = testMode
        // 已用同一凭证初始化且 SDK 就绪 → 跳过重复 init
        if (id == configuredAppId && key == configuredAppKey && sdkReady) return
        configuredAppId = id
        configuredAppKey = key
        // 主线程初始化，用 Application Context
        main.post {
            try {
                Log.i(TAG, "开始初始化塔酷 SDK appId=$id testMode=$testMode")
                ATSDK.setNetworkLogDebug(testMode)
                // 个性化广告开关：0（关闭）
                runCatching { ATSDK.setPersonalizedAdStatus(0) }
                // Both calls are wrapped individually, so a failure in either one does not stop
                // the init. Only exceptions from setNetworkLogDebug, init and the lines after it
                // reach the catch.
                runCatching { ATSDK.setChannel("default") }
                ATSDK.init(app.applicationContext, id, key)
                // Set only after ATSDK.init returns without throwing.
                sdkReady = true
                // The version lookup is wrapped so that a failure while logging cannot reach the
                // catch and clear sdkReady.
                val ver = runCatching { ATSDK.getSDKVersionName() }
                Log.i(TAG, "塔酷 SDK 初始化完成 version=${ver.getOrNull()}")
            } catch (t: Throwable) {
                // Resetting makes available report false and lets the next configure call with the
                // same credentials retry.
                sdkReady = false
                Log.e(TAG, "塔酷初始化异常: ${t.message}", t)
                // Uses adType 0. The placement field carries the appId here because no placement
                // is involved yet.
                diag(0, "init", id, "exception", t.message)
            }
        }
    }

    override fun showReward(
        scene: String,
        placementId: String,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        // These precondition checks run on the caller's thread and report synchronously through
        // onError, before anything is posted.
        if (!available) { onError("塔酷未初始化"); return }
        if (placementId.isBlank()) { onError("塔酷激励广告位未配置"); return }
        // The Activity is captured now and used later for both the ad constructor and show, even
        // if the current page changes before the post runs.
        val act = App.currentActivity ?: run { onError("当前页面不可用"); return }

        // All per-request state lives inside this lambda, so concurrent calls each get their own
        // flag, timers and result.
        main.post {
            // A Ref is used so that showRewardFail can read and set the same flag the listener
            // closures check.
            val settled = Ref.BooleanRef()
            var played = false
            var rewarded = false
            // Filled by onReward and read at close or by playGuard. Without a reward it stays
            // null, and the request ends with onError.
            var result: AdResult? = null

            // 加载阶段超时（30s）：SDK 若从不回调 loaded/failed，按加载失败处理。
            // 已开播（played）则不再兜加载超时，交给播放守护。
            val loadTimeout = Runnable {
                if (!settled.element && !played) {
                    settled.element = true
                    diag(1, scene, placementId, "timeout", "激励视频加载超时(30s)")
                    onError("广告加载超时")
                }
            }
            // 播放守护：到时已获奖励则按完成处理，否则报播放超时。
            val playGuard = Runnable {
                if (!settled.element) {
                    val r = result
                    settled.element = true
                    // Example: the reward arrives and the close callback never comes. Sixty
                    // seconds after play start, the guard delivers onComplete with the stored
                    // result.
                    if (rewarded && r != null) onComplete(r)
                    else onError("激励播放超时")
                }
            }

            // Local wrappers bind this gateway and the two Runnables, so listener code can cancel
            // or fail with a single call.
            fun clearTimers() = showRewardClearTimers(this@TopOnAdGateway, loadTimeout, playGuard)

            fun fail(msg: String) = showRewardFail(settled, onError, this@TopOnAdGateway, loadTimeout, playGuard, msg)

            // Armed before the listener and load exist. If the SDK never answers, onError still
            // arrives after 30 seconds.
            main.postDelayed(loadTimeout, 30_000L)
            val ad = ATRewardVideoAd(act, placementId)
            ad.setAdListener(object : ATRewardVideoListener {
                override fun onRewardedVideoAdLoaded() {
                    // The ad is shown as soon as it loads. An exception from show goes through
                    // fail, which cancels both timers.
                    if (settled.element) return
                    runCatching { ad.show(act) }
                        .onFailure { fail("激励展示异常 ${it.message}") }
                }

                override fun onRewardedVideoAdFailed(error: AdError?) {
                    if (!settled.element) {
                        // The full error string is used both in the diag record and in the message
                        // passed to onError.
                        val code = error?.getFullErrorInfo() ?: "load failed"
                        diag(1, scene, placementId, "load_failed", code)
                        fail("加载失败 $code")
                    }
                }

                override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) {
                    if (settled.element) return
                    // 开播 → 取消加载超时，改挂播放守护（防广告关闭/受阻不回调无限锁屏）
                    played = true
                    main.removeCallbacks(loadTimeout)
                    // Example: play starts 20 s after the request. The 30 s load timer is removed,
                    // and playGuard fires at 80 s unless close or a play failure settles first.
                    main.postDelayed(playGuard, 60_000L)
                }

                // Not gated by settled and does not settle anything. The outcome is decided later,
                // by close or by playGuard.
                override fun onReward(info: ATAdInfo) {
                    rewarded = true
                    result = toResult(info, placementId)
                }

                // diag runs even if the request has already settled. fail then does nothing,
                // because it checks the flag.
                override fun onRewardedVideoAdPlayFailed(error: AdError?, info: ATAdInfo?) {
                    val msg = error?.getFullErrorInfo() ?: "播放失败"
                    diag(1, scene, placementId, "play_failed", msg)
                    fail(msg)
                }

                // Close is the normal end of the request. It cancels both timers, then delivers
                // onComplete if a reward was recorded and onError otherwise.
                override fun onRewardedVideoAdClosed(info: ATAdInfo?) {
                    if (settled.element) return
                    settled.element = true
                    clearTimers()
                    val r = result
                    if (rewarded && r != null) onComplete(r)
                    else onError("未获得奖励")
                }

                override fun onRewardedVideoAdPlayEnd(info: ATAdInfo?) {}
                override fun onRewardedVideoAdPlayClicked(info: ATAdInfo?) {}
            })
            // 监听挂好后再 load；load 若抛也走 fail，并记 load_exception 诊断
            runCatching { ad.load() }.onFailure { e ->
                diag(1, scene, placementId, "load_exception", e.message)
                // fail cancels the 30 s timer, so a load that throws does not also report a
                // timeout.
                fail("激励加载异常 ${e.message}")
            }
        }
    }

    override fun showInterstitial(
        scene: String,
        placementId: String,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Same synchronous precondition checks as showReward. The Activity is captured before
        // posting.
        if (!available) { onError("塔酷未初始化"); return }
        if (placementId.isBlank()) { onError("塔酷插屏广告位未配置"); return }
        val act = App.currentActivity ?: run { onError("当前页面不可用"); return }

        // Interstitial work happens in runInterstitialShow, which the class doc says
        // InterstitialShowRunnable posts to the main thread.
        main.post(InterstitialShowRunnable(this, act, scene, placementId, onError, onDismiss, onShown))
    }

    /** 插全屏加载并展示（主线程，由 [InterstitialShowRunnable] 投递）。 */
    internal fun runInterstitialShow(
        activity: Activity, scene: String, placementId: String,
        onError: (String) -> Unit, onDismiss: () -> Unit, onShown: (AdResult) -> Unit,
    ) {
        val settled = Ref.BooleanRef()   // 成功/关闭/失败三者互斥，只终态一次（防重复回调）
        // Set on display or on a video error. It stops loadTimeout from reporting a load timeout
        // for an ad the user already saw.
        var shown = false

        // 加载阶段超时（15s）：SDK 若从不回调 loaded/failed 也不无限 loading
        val loadTimeout = Runnable {
            if (!settled.element && !shown) {
                settled.element = true
                diag(2, scene, placementId, "timeout", "插全屏加载超时(15s)")
                onError("广告加载超时")
            }
        }
        // 展示守护：展示后未回调关闭时兜底按关闭处理
        val showGuard = Runnable {
            // The ad has already been displayed, so the guard ends with onDismiss rather than
            // onError. Example: shown at 5 s with no close callback means onDismiss at 65 s.
            if (!settled.element) { settled.element = true; onDismiss() }
        }

        // Both wrappers check settled, set it, and cancel both timers before calling the caller's
        // callback.
        fun done() = finishInterstitial(settled, onDismiss, this, loadTimeout, showGuard)
        fun fail(msg: String) = failInterstitial(settled, onError, this, loadTimeout, showGuard, msg)

        // The interstitial load window is 15 s, compared with 30 s for rewarded video.
        main.postDelayed(loadTimeout, 15_000L)
        val ad = ATInterstitial(activity, placementId)
        ad.setAdListener(object : ATInterstitialListener {
            override fun onInterstitialAdLoaded() {
                if (settled.element) return
                runCatching {
                    // Readiness is checked again after the loaded callback. Not-ready is treated
                    // as a failure instead of showing nothing.
                    if (ad.isAdReady) ad.show(activity)
                    else fail("插全屏未就绪")
                }.onFailure { fail("插全屏展示异常 ${it.message}") }
            }

            override fun onInterstitialAdLoadFail(error: AdError?) {
                // diag is recorded even when the request has already settled. failInterstitial
                // then ignores the callback.
                val code = error?.getFullErrorInfo() ?: "load failed"
                diag(2, scene, placementId, "load_failed", code)
                fail("加载失败 $code")
            }

            override fun onInterstitialAdShow(info: ATAdInfo) {
                // onShown is not a terminal outcome. One request can deliver onShown and later
                // onDismiss, but never onShown after a timeout or failure has settled it.
                if (settled.element) return
                // 展示成功 → 取消加载超时，改挂展示守护
                shown = true
                main.removeCallbacks(loadTimeout)
                main.postDelayed(showGuard, 60_000L)
                onShown(toResult(info, placementId))
            }

            override fun onInterstitialAdClicked(info: ATAdInfo?) {}
            // done ignores the close if a timeout or failure has already settled the request.
            override fun onInterstitialAdClose(info: ATAdInfo?) { done() }
            override fun onInterstitialAdVideoStart(info: ATAdInfo?) {}
            override fun onInterstitialAdVideoEnd(info: ATAdInfo?) {}
            override fun onInterstitialAdVideoError(error: AdError?) {
                // 播放出错：视同关闭兜底返回（否则用户停在广告无返回）
                shown = true; done()
            }
        })
        // 监听挂好后再 load
        runCatching { ad.load() }.onFailure { e ->
            diag(2, scene, placementId, "load_exception", e.message)
            fail("插全屏加载异常 ${e.message}")
        }
    }

    override fun loadBanner(
        activity: Activity, placementId: String, container: ViewGroup,
        onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit,
    ) {
        // The Activity comes from the caller here, not from App.currentActivity.
        if (!available) { onError("塔酷未初始化"); return }
        if (placementId.isBlank()) { onError("塔酷Banner广告位未配置"); return }
        // Loading runs in runBannerLoad, which the doc comment says BannerLoadRunnable posts to
        // the main thread.
        main.post(BannerLoadRunnable(this, container, activity, placementId, onError, onClick, onShown))
    }

    /** Banner 加载（主线程，由 [BannerLoadRunnable] 投递）。 */
    internal fun runBannerLoad(
        container: ViewGroup, activity: Activity, placementId: String,
        onError: (String) -> Unit, onClick: (AdResult) -> Unit, onShown: (AdResult) -> Unit,
    ) {
        // A plain local var is enough here, because no top-level helper needs to share this flag.
        var settled = false
        // 加载超时：SDK 若既不回调 loaded 也不回调 failed（偶发），用户不会无限 loading
        val timeout = Runnable {
            // The timeout reports an error but leaves the banner view in the container and in
            // bannerViews. A later reload or destroyContainer removes it.
            if (!settled) {
                settled = true
                diag(3, "banner", placementId, "timeout", "Banner加载超时(15s)")
                onError("Banner加载超时")
            }
        }
        // The timer is armed before the old banner is torn down and the new one is built.
        main.postDelayed(timeout, 15_000L)
        // 复用容器时销毁旧 banner，避免 View 泄漏
        bannerViews.remove(container)?.let { runCatching { it.destroy() } }
        container.removeAllViews()
        val banner = ATBannerView(activity).apply {
            setPlacementId(placementId)
            setBannerAdListener(object : ATBannerListener {
                override fun onBannerLoaded() {
                    if (settled) return
                    // Loading only settles the request and cancels the timer. onShown comes
                    // separately, from onBannerShow.
                    settled = true; main.removeCallbacks(timeout)
                }
                override fun onBannerFailed(error: AdError?) {
                    if (settled) return
                    settled = true; main.removeCallbacks(timeout)
                    val code = error?.getFullErrorInfo() ?: "load failed"
                    diag(3, "banner", placementId, "load_failed", code)
                    onError("Banner加载失败 $code")
                }
                // Click and show callbacks are not gated by settled. They are forwarded whenever
                // the SDK reports them, even after a timeout.
                override fun onBannerClicked(info: ATAdInfo) {
                    onClick(toResult(info, placementId))
                }
                override fun onBannerShow(info: ATAdInfo) {
                    onShown(toResult(info, placementId))
                }
                override fun onBannerClose(info: ATAdInfo?) {}
                override fun onBannerAutoRefreshed(info: ATAdInfo?) {}
                override fun onBannerAutoRefreshFail(error: AdError?) {}
            })
        }
        // Height is fixed at 80 dp and truncated by dp(). For example, at density 2.75 it is 220
        // px.
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 80f),
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        container.addView(banner, lp)
        // Recorded so the next load into this container, or destroyContainer, can destroy this
        // banner.
        bannerViews[container] = banner
        container.visibility = View.VISIBLE
        // diag always records a load exception. onError is called only if no loaded, failed or
        // timeout outcome came first.
        runCatching { banner.loadAd() }.onFailure { e ->
            diag(3, "banner", placementId, "load_exception", e.message)
            if (!settled) { settled = true; main.removeCallbacks(timeout)
                onError("Banner加载异常 ${e.message}") }
        }
    }

    override fun loadNativeExpress(
        activity: Activity, placementId: String, container: ViewGroup, widthDp: Float,
        onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit,
    ) {
        // Same synchronous precondition checks as the other entry points. The rendering width hint
        // widthDp is passed through to renderNative.
        if (!available) { onError("塔酷未初始化"); return }
        if (placementId.isBlank()) { onError("塔酷信息流广告位未配置"); return }
        main.post(NativeExpressLoadRunnable(this, activity, placementId, onError, container, widthDp, onShown, onClick))
    }

    /** 信息流加载（主线程，由 [NativeExpressLoadRunnable] 投递）。 */
    internal fun runNativeExpressLoad(
        activity: Activity, placementId: String, onError: (String) -> Unit, container: ViewGroup, widthDp: Float,
        onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit,
    ) {
        var settled = false
        // 加载超时：SDK 若不回调，用户不会无限 loading
        val timeout = Runnable {
            if (!settled) {
                settled = true
                diag(4, "native", placementId, "timeout", "信息流加载超时(15s)")
                onError("信息流加载超时")
            }
        }
        main.postDelayed(timeout, 15_000L)
        // 网络回调时 nativeRef 已赋值，故非空断言安全
        val nativeRef = arrayOfNulls<ATNative>(1)
        // The listener is created as a constructor argument, before the assignment finishes. The
        // single-element array lets it reach the ATNative it belongs to.
        nativeRef[0] = ATNative(activity, placementId, object : ATNativeNetworkListener {
            override fun onNativeAdLoaded() {
                if (settled) return
                // getNativeAd may return null or throw. Both cases settle the request with a "no
                // ad" error.
                val na = runCatching {
                    nativeRef[0]!!.getNativeAd()
                }.getOrNull() ?: run {
                    settled = true; main.removeCallbacks(timeout)
                    onError("信息流无可用广告")
                    return
                }
                // Settling before rendering means the timeout cannot fire during render. Render
                // failures report through renderNative's own onError.
                settled = true; main.removeCallbacks(timeout)
                renderNative(activity, na, placementId, container, widthDp, onShown, onClick, onError)
            }
            override fun onNativeAdLoadFail(error: AdError?) {
                if (settled) return
                settled = true; main.removeCallbacks(timeout)
                val code = error?.getFullErrorInfo() ?: "load failed"
                diag(4, "native", placementId, "load_failed", code)
                onError("信息流加载失败 $code")
            }
        })
        // A request that throws is recorded as request_exception rather than load_exception.
        // onError is called only if nothing has settled yet.
        runCatching { nativeRef[0]!!.makeAdRequest() }.onFailure { e ->
            diag(4, "native", placementId, "request_exception", e.message)
            if (!settled) { settled = true; main.removeCallbacks(timeout)
                onError("信息流请求异常 ${e.message}") }
        }
    }

    /** 渲染 TopOn 自渲染信息流模板。整段防崩：渲染阶段任何异常都走 onError 不闪退。 */
    internal fun renderNative(
        activity: Activity, nativeAd: NativeAd, placementId: String,
        container: ViewGroup, widthDp: Float,
        onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit,
    ) {
        // The whole build is wrapped. If anything throws, render_exception is logged, onError is
        // called, and nativeAd is never put into nativeHolders.
        try {
            // 刷新复用：销毁旧 NativeAd
            nativeHolders.remove(container)?.let { runCatching { it.destory() } }
            container.removeAllViews()
            // material may be null. The title, description and CTA fall back to fixed text, and
            // the image, icon and logo are simply left out.
            val material = nativeAd.getAdMaterial()
            val d = activity.resources.displayMetrics.density
            // Truncates to whole pixels. For example, 10 dp at density 2.75 gives 27 px.
            fun dpPx(v: Float) = (v * d).toInt()
            val pad = dpPx(10f)

            // 卡片根：白色圆角
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(android.graphics.Color.WHITE); cornerRadius = 12f * d
                }
                setPadding(pad, pad, pad, pad)
            }
            // 标题
            val titleView = TextView(activity).apply {
                text = material?.getTitle() ?: "广告"
                setTextColor(android.graphics.Color.parseColor("#222222"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                maxLines = 2
            }
            root.addView(titleView)
            // 主图/媒体
            val mediaW = container.width.takeIf { it > 0 } ?: dpPx(widthDp)
            // The media view is requested at mediaW by 160 dp. A failure or null result falls back
            // to loading the main image URL.
            val mediaView: View? = runCatching {
                material?.getAdMediaView(mediaW, dpPx(160f))
            }.getOrNull()
            if (mediaView != null) {
                root.addView(mediaView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpPx(160f),
                ).apply { topMargin = pad / 2 })
            } else {
                // With neither a media view nor an image URL, the card has no image row at all.
                val url = runCatching { material?.getMainImageUrl() }.getOrNull()
                if (!url.isNullOrBlank()) {
                    val iv = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(android.graphics.Color.parseColor("#F0F0F0")) }
                    root.addView(iv, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpPx(160f)).apply { topMargin = pad / 2 })
                    ImageLoader.into(iv, url)
                }
            }
            // 底部：icon + 描述 + CTA
            val bottom = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val iconView = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dpPx(36f), dpPx(36f))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // 优先用网络返回的内置 icon view；否则用图片 URL 自加载
            val builtinIcon = runCatching { material?.getAdIconView() }.getOrNull()
            // The network's icon is reused only if it is an ImageView that already has a drawable.
            // Only its drawable is copied into iconView, not the view itself.
            if (builtinIcon is ImageView && builtinIcon.drawable != null) {
                iconView.setImageDrawable(builtinIcon.drawable)
            } else {
                val iconUrl = runCatching { material?.getIconImageUrl() }.getOrNull()
                // With no icon at all, the view is set to GONE, so the text column starts at the
                // card's left padding.
                if (!iconUrl.isNullOrBlank()) ImageLoader.into(iconView, iconUrl) else iconView.visibility = View.GONE
            }
            bottom.addView(iconView)
            val textCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, 0, 0, 0)
                // Zero width with weight 1 lets the description take the space left between the
                // icon and the CTA.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val descView = TextView(activity).apply {
                text = material?.getDescriptionText() ?: ""
                setTextColor(android.graphics.Color.parseColor("#888888"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                maxLines = 1
            }
            textCol.addView(descView)
            bottom.addView(textCol)
            val ctaView = TextView(activity).apply {
                text = material?.getCallToActionText() ?: "查看详情"
                setTextColor(android.graphics.Color.parseColor("#1677FF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setPadding(pad, pad / 2, pad, pad / 2)
            }
            bottom.addView(ctaView)
            root.addView(bottom, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = pad / 2
            })
            // 网络广告标识（"广告"角标）
            val adLogoView = runCatching { material?.getAdLogoView() }.getOrNull()
            // The logo is added as the last row of the card, pinned to the top-end corner of its
            // wrapper.
            if (adLogoView != null) {
                val logoWrap = FrameLayout(activity)
                logoWrap.addView(adLogoView, FrameLayout.LayoutParams(dpPx(36f), dpPx(14f),
                    Gravity.END or Gravity.TOP))
                root.addView(logoWrap)
            }
            // 可点击壳：把根 root 作点击容器绑定
            val adView = ATNativeAdView(activity)
            adView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            adView.addView(root)
            container.addView(adView)
            container.visibility = View.VISIBLE

            // mediaView is registered as the main image only when the network supplied one. An
            // ImageLoader fallback image is not registered.
            val info = ATNativePrepareInfo().apply {
                setTitleView(titleView)
                setDescView(descView)
                setIconView(iconView)
                setCtaView(ctaView)
                if (mediaView != null) setMainImageView(mediaView)
                setParentView(root)
            }
            // Show and click callbacks go to NativeAdEventListener and are not called directly
            // here.
            nativeAd.setNativeEventListener(NativeAdEventListener(onShown, this, placementId, onClick))
            // renderAdContainer and prepare both run before nativeAd is recorded. A throw in
            // either one leaves the container without a registered ad.
            nativeAd.renderAdContainer(adView, root)
            nativeAd.prepare(adView, info)
            // prepare 成功才入册，destroyContainer 时释放
            nativeHolders[container] = nativeAd
        } catch (t: Throwable) {
            diag(4, "native", placementId, "render_exception", t.message)
            onError("信息流渲染异常 ${t.message}")
        }
    }

    override fun showSplash(
        activity: Activity, placementId: String, container: ViewGroup,
        onShown: (AdResult) -> Unit, onDismiss: () -> Unit, onError: (String) -> Unit,
    ) {
        // Same synchronous precondition checks. The Activity and the container both come from the
        // caller.
        if (!available) { onError("塔酷未初始化"); return }
        if (placementId.isBlank()) { onError("塔酷开屏广告位未配置"); return }
        main.post {
            val settled = Ref.BooleanRef()
            // Stays 0 until onAdShow records the display time. It is passed to splashDone together
            // with minShowMs.
            val shownAt = Ref.LongRef()
            // Used twice: as the delay of the post-display runnable, and as the minimum duration
            // passed to splashDone.
            val minShowMs = 3_000L
            // ObjectRefs let splashDone see the Runnable instances armed here and in onAdShow.
            val loadTimeoutRunnable = Ref.ObjectRef<Runnable?>()
            val showTimeoutRunnable = Ref.ObjectRef<Runnable?>()
            // onDismiss 最短 3s（开屏秒过体验差）；已开屏后才守。
            fun done() = showSplashDone(settled, loadTimeoutRunnable, showTimeoutRunnable, shownAt, minShowMs, this@TopOnAdGateway, onDismiss)
            // 加载超时 10s（开屏总窗口）
            loadTimeoutRunnable.element = Runnable { done() }.also { main.postDelayed(it, 10_000L) }

            // lateinit lets the listener refer to the ATSplashAd that is created in the same
            // statement.
            lateinit var splash: ATSplashAd
            splash = ATSplashAd(activity, placementId, object : ATSplashAdListener {
                // The isTimeout argument is not consulted. A ready ad is shown into the caller's
                // container, and an ad that is not ready ends through done.
                override fun onAdLoaded(isTimeout: Boolean) {
                    if (settled.element) return
                    runCatching {
                        if (splash.isAdReady) splash.show(activity, container)
                        else done()
                    }.onFailure {
                        diag(5, "splash", placementId, "show_exception", it.message)
                        done()
                    }
                }
                // This callback and onNoAdError call done without checking settled.
                override fun onAdLoadTimeout() {
                    diag(5, "splash", placementId, "timeout", "开屏加载超时")
                    done()
                }
                override fun onNoAdError(error: AdError?) {
                    diag(5, "splash", placementId, "no_ad", error?.getFullErrorInfo() ?: "no ad")
                    done()
                }
                override fun onAdShow(info: ATAdInfo) {
                    if (settled.element) return
                    // Example: the ad shows 2 s after the request. The runnable below calls done
                    // at 5 s, and onShown is delivered right away.
                    shownAt.element = System.currentTimeMillis()
                    val t = Runnable { done() }
                    showTimeoutRunnable.element = t
                    main.postDelayed(t, minShowMs)
                    onShown(toResult(info, placementId))
                }
                override fun onAdClick(info: ATAdInfo?) {}
                override fun onAdDismiss(info: ATAdInfo?, extraInfo: ATSplashAdExtraInfo?) { done() }
            }, 10_000) // fetchAdTimeout 10s（与上方 loadTimeoutRunnable 同为 10s 总窗口）
            // A load that throws is recorded and ends through done, the same path as the timeout.
            runCatching { splash.loadAd() }.onFailure {
                diag(5, "splash", placementId, "load_exception", it.message)
                done()
            }
        }
    }

    override fun destroyContainer(container: ViewGroup) {
        // Posted to the same Handler as the loads, so it runs after any load for this container
        // that is already queued.
        main.post {
            bannerViews.remove(container)?.let { runCatching { it.destroy() } }
            // 内嵌信息流：销毁 NativeAd
            nativeHolders.remove(container)?.let { runCatching { it.destory() } }
            container.removeAllViews()
            // The container is hidden after it is cleared. A later banner load sets it back to
            // VISIBLE.
            container.visibility = View.GONE
        }
    }

    // 已渲染的内嵌信息流广告句柄（容器 → NativeAd），destroyContainer 时释放
    private val nativeHolders = HashMap<ViewGroup, NativeAd>()

    /**
     * Keyed by container instance. runBannerLoad and destroyContainer both read and write it, and
     * both run on the main Handler.
     */
    private val bannerViews = HashMap<ViewGroup, ATBannerView>()

    /**
     * The result is truncated to an int, not rounded.
     */
    private fun dp(activity: Activity, v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics,
    ).toInt()

    /**
     * Each SDK getter is wrapped, so a throwing or missing field becomes a fallback instead of an
     * exception. Blank values are treated as missing.
     */
    internal fun toResult(info: ATAdInfo, placementId: String): AdResult {
        val network = runCatching { info.getAdNetworkType() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "taku"
        // showId 作 requestId；缺失时生成 tk_ 前缀的随机 ID
        val reqId = runCatching { info.getShowId() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "tk_${UUID.randomUUID().toString().take(12)}"
        // A missing eCPM is reported as 0.0.
        val ecpm = runCatching { info.getEcpm() }.getOrNull() ?: 0.0
        // Fallback example: with no showId, reqId is "tk_" plus the first 12 characters of a
        // random UUID, which is 8 hex digits, a hyphen and 3 more hex digits.
        return AdResult(reqId, network, ecpm, mediation, placementId)
    }
}

// ---------- 收尾函数（网关与监听类共用）----------

/** 激励：撤掉加载超时与播放守护。 */
internal fun showRewardClearTimers(gateway: TopOnAdGateway, loadTimeout: Runnable, playGuard: Runnable) {
    // Removing a Runnable that is not pending does nothing, so both timers can be cleared
    // whichever phase the request is in.
    gateway.main.removeCallbacks(loadTimeout); gateway.main.removeCallbacks(playGuard)
}

/** 激励失败：只回调一次 onError。 */
internal fun showRewardFail(
    settled: Ref.BooleanRef, onError: (String) -> Unit, gateway: TopOnAdGateway,
    loadTimeout: Runnable, playGuard: Runnable, msg: String,
) {
    // The flag is set before onError runs, so a fail or close that arrives during or after onError
    // does nothing.
    if (!settled.element) { settled.element = true; showRewardClearTimers(gateway, loadTimeout, playGuard); onError(msg) }
}

/** 插全屏：撤掉加载超时与展示守护。 */
internal fun clearInterstitialTimers(gateway: TopOnAdGateway, loadTimeout: Runnable, showGuard: Runnable) {
    // Shared by finishInterstitial and failInterstitial, so every interstitial end cancels both
    // timers.
    gateway.main.removeCallbacks(loadTimeout); gateway.main.removeCallbacks(showGuard)
}

/** 插全屏关闭：只回调一次 onDismiss。 */
internal fun finishInterstitial(
    settled: Ref.BooleanRef, onDismiss: () -> Unit, gateway: TopOnAdGateway,
    loadTimeout: Runnable, showGuard: Runnable,
) { if (!settled.element) { settled.element = true; clearInterstitialTimers(gateway, loadTimeout, showGuard); onDismiss() } }

/** 插全屏失败：只回调一次 onError。 */
internal fun failInterstitial(
    settled: Ref.BooleanRef, onError: (String) -> Unit, gateway: TopOnAdGateway,
    loadTimeout: Runnable, showGuard: Runnable, msg: String,
) { if (!settled.element) { settled.element = true; clearInterstitialTimers(gateway, loadTimeout, showGuard); onError(msg) } }

/** 塔酷开屏结束：走共用的最短展示时长规则 [splashDone]。 */
internal fun showSplashDone(
    settled: Ref.BooleanRef,
    loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showAt: Ref.LongRef,
    minShowDurationMs: Long,
    gateway: TopOnAdGateway,
    onDismiss: () -> Unit,
) = splashDone(settled, loadTimeoutRunnable, showTimeoutRunnable, showAt, minShowDurationMs, gateway.main, onDismiss)
