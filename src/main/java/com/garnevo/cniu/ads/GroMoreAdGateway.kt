/*
 * Serves rewarded video, interstitial, banner, native express and splash ads through the GroMore
 * mediation SDK and reports each outcome through caller callbacks. configure starts SDK
 * initialization on the main-looper handler, and until sdkReady is true every entry point refuses
 * through onError or, for interstitials, onDismiss. Each entry checks its inputs on the caller's
 * thread, then posts the real load to the main handler. There a settled flag held in a Ref is
 * shared by the SDK listeners, a delayed timeout Runnable and the top-level finishing helpers, so
 * that error or dismissal is delivered once. Results become AdResult values built from the SDK's
 * showEcpm info with generated fallbacks, and failures go through diag for logging, an optional
 * Toast and a background report, while banner and native ads are tracked per container so a later
 * load or destroyContainer can free the previous one.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import com.garnevo.cniu.App

import java.util.HashMap
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * 基于穿山甲 GroMore 聚合 SDK 的 [AdGateway] 实现。
 *
 * 初始化在 [configure] 中异步进行，初始化完成前 [available] 为 false，各展示入口直接回落。
 */
class GroMoreAdGateway(internal val app: Application) : AdGateway {

    /**
     * Copied into every AdResult built here and passed on with each diag report as the mediation
     * name.
     */
    override val mediation: String = "gromore"

    @Volatile internal var sdkReady = false
    override val available: Boolean get() = sdkReady
    // 初始化进行中标记：未完成时不重复触发 TTAdSdk.init
    @Volatile internal var initing = false
    /**
     * Stored only after the x86 check passes, so on a skipped device it stays as it was and a
     * repeat call with the same id runs the checks again.
     */
    @Volatile private var configuredAppId = ""
    // 测试模式：初始化 debug 与错误 Toast 跟随此开关
    @Volatile internal var testMode = false
    /**
     * Loads, container edits, timeouts and Toasts are posted here, and each timeout is cancelled
     * by removeCallbacks on this same handler.
     */
    internal val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later reports still
     * launch, and the IO dispatcher keeps them off the UI thread.
     */
    private val diagScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    /** 广告错误 best-effort 上报，测试模式下额外 Toast 提示。Toast 异常被吞掉 */
    fun diag(adType: Int, scene: String, placement: String, code: String, msg: String?) {
        // adType is the number each caller passes: 0 from init, 1 from rewarded, 2 from
        // interstitial, 3 from banner, 4 from native and 5 from splash.
        val line = "GroMore广告错误[$adType] code=$code ${msg ?: ""}"
        android.util.Log.w(TAG, "$line scene=$scene placement=$placement")
        if (testMode) {
            // Posted so the Toast is built on the main looper whichever thread diag runs on.
            main.post {
                try { android.widget.Toast.makeText(app, "广告加载失败[$adType] code=$code", android.widget.Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}
            }
        }
        // The report is launched and not awaited, so diag returns at once.
        diagScope.launch { diagReport(scene, placement, code, msg, mediation, adType) }
    }

    /**
     * A null or blank appId returns before anything changes, testMode included. Otherwise testMode
     * is updated first, even when the call then stops early, and a repeat with the same id is
     * ignored while init is running or done; a different id starts a new init.
     */
    fun configure(appId: String?, testMode: Boolean = false) {
        val id = appId?.trim().orEmpty(); if (id.isEmpty()) return
        this.testMode = testMode
        if (id == configuredAppId && (sdkReady || initing)) {
            return
        }
        // x86 / x86_64（模拟器或 Intel 设备）：跳过初始化，sdkReady 保持 false → 展示回落兜底广告网关
        val abi = android.os.Build.SUPPORTED_ABIS?.firstOrNull() ?: android.os.Build.CPU_ABI
        if (abi.startsWith("x86", ignoreCase = true)) {
            android.util.Log.w(TAG, "x86 设备/模拟器($abi)不初始化 GroMore，回落兜底广告网关")
            return
        }
        configuredAppId = id
        // initing is raised before posting, so a second configure with the same id that arrives
        // before the post runs is already ignored.
        initing = true
        main.post {
            try {
                // If the SDK is already up in this process, init is skipped and the gateway is
                // marked ready directly.
                if (TTAdSdk.isSdkReady()) { sdkReady = true; initing = false; return@post }
                android.util.Log.i(TAG, "开始初始化 GroMore 融合 SDK appId=$id testMode=$testMode")
                val config = TTAdConfig.Builder()
                    .appId(id)
                    .appName("浅笑安然")
                    .supportMultiProcess(false)
                    .debug(testMode)
                    .useMediation(true)
                    .customController(buildPrivacyController())
                    .setMediationConfig(
                        MediationConfig.Builder()
                            // 测试模式下开启 ADN 测试
                            .setOpenAdnTest(testMode)
                            .build()
                    )
                    .build()
                // init comes before start, and start's result goes to
                // GroMoreAdGatewayConfigureCallback together with this gateway and the id.
                TTAdSdk.init(app, config)
                TTAdSdk.start(GroMoreAdGatewayConfigureCallback(this, id))
            } catch (e: Throwable) {
                // Clearing initing lets a later configure with the same id try again, since the
                // early return needs sdkReady or initing.
                initing = false
                android.util.Log.e(TAG, "GroMore 初始化异常: ${e.message}", e)
                diag(0, "init", id, "exception", e.message)
            }
        }
    }

    /** 传给 SDK 的隐私权限控制器 */
    private fun buildPrivacyController(): TTCustomController = GroMoreAdGatewayPrivacyController()

    /**
     * Each precondition fails through onError on the caller's thread before anything is posted.
     * The activity is read once here, so the ad loads against the activity that was current at
     * call time even if another becomes current before the post runs.
     */
    override fun showReward(
        scene: String,
        placementId: String,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("GroMore 未初始化"); return }
        if (placementId.isBlank()) { onError("GroMore 广告位未配置"); return }
        val act = App.currentActivity
        if (act == null) { onError("当前页面不可用"); return }

        main.post { loadAndShow(act, scene, placementId, onComplete, onError) }
    }

    private fun loadAndShow(
        activity: Activity,
        scene: String,
        placementId: String,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        // A Ref lets the listener, the timeout Runnable and loadAndShowFail read and set one
        // shared flag; once it is true, no further load error is delivered and a late cached ad is
        // destroyed.
        val settled = Ref.BooleanRef()
        var rewardAd: TTRewardVideoAd? = null

        // 兜底超时：30 秒拿不到广告也要给出结论
        val timeout = Runnable {
            if (!settled.element) { settled.element = true; diag(1, scene, placementId, "timeout", "激励视频加载超时(30s)"); onError("广告加载超时") }
        }
        // The timeout covers loading only. It is cleared on a load error, on an empty cached ad and
        // once the ad is cached, so a playback running past 30 s is not cut short. Whichever comes
        // first settles the call, and an ad cached after it is dropped unshown.
        main.postDelayed(timeout, 30_000)

        // Requests a vertical ad with a reward amount of 1 and asks the SDK for per-network load
        // error details.
        val slot = AdSlot.Builder()
            .setCodeId(placementId)
            // 请求 GroMore 返回各 ADN 的加载错误详情
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build()
            )
            .setOrientation(TTAdConstant.VERTICAL)
            .setRewardName("金币")
            .setRewardAmount(1)
            .build()

        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        // onError reports and settles as failure, onRewardVideoAdLoad only records the ad, and
        // only the cached callback that carries an ad goes on to play it.
        ttAdNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, msg: String?) {
                diag(1, scene, placementId, code.toString(), msg)
                loadAndShowFail(settled, this@GroMoreAdGateway, timeout, onError, "GroMore 加载失败 $code ${msg ?: ""}")
            }
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) { rewardAd = ad }
            override fun onRewardVideoCached() {}
            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                // 已超时或已失败：丢弃迟到的广告
                if (settled.element) { runCatching { ad?.mediationManager?.destroy() }; return }
                rewardAd = ad
                // A null cached ad settles as failure, and loadAndShowFail removes the timeout.
                val ready = ad ?: run { loadAndShowFail(settled, this@GroMoreAdGateway, timeout, onError, "广告对象为空"); return }
                // 加载阶段结束：播放不受加载超时限制
                main.removeCallbacks(timeout)
                // This callback is the only route for play-stage errors. Its outer settled guard
                // keeps onError to at most one call, even if show() reports a skip, a video error
                // and then the close for the same ad.
                show(activity, ready, timeout, onComplete,
                    // 播放阶段失败同样只回调一次
                    GroMoreAdGatewayRewardFailed(settled, this@GroMoreAdGateway, timeout, onError))
            }
        })
    }

    /**
     * The interaction listener is set before showRewardVideoAd is called. Its local settled turns
     * true only when a valid reward arrives; until then a skip, video error, invalid reward or
     * close each call onError, which the caller's wrapper limits to one call. After a reward,
     * close only frees the ad.
     */
    private fun show(
        activity: Activity,
        rewardAd: TTRewardVideoAd,
        timeout: Runnable,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        var settled = false
        rewardAd.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {}
            override fun onAdVideoBarClick() {}
            override fun onAdClose() {
                // 关闭时兜底收尾：无奖励则判失败
                main.removeCallbacks(timeout)
                if (!settled) onError("未完整观看广告")
                // 释放广告资源
                runCatching { rewardAd.mediationManager?.destroy() }
            }
            override fun onVideoComplete() {}
            override fun onVideoError() { if (!settled) onError("广告播放失败") }
            override fun onRewardVerify(
                rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?
            ) {}
            override fun onSkippedVideo() { if (!settled) onError("跳过广告无奖励") }
            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                // An invalid reward leaves settled false, so the later close calls onError as
                // well; both go through the caller's one-shot wrapper.
                if (!isRewardValid) { if (!settled) onError("奖励校验未通过"); return }
                if (settled) return
                settled = true
                main.removeCallbacks(timeout)
                // 尽力从 GroMore 取标的网络 / 请求ID / eCPM / 广告位ID，取不到用兜底但保证非空
                var network = "pangle"
                var ecpm = 0.0
                // The fallback request id is "gm_" plus the first 12 characters of a random UUID,
                // which are 8 hex digits, a dash and 3 more hex digits.
                var reqId = "gm_${UUID.randomUUID().toString().take(12)}"
                try {
                    val ecpmInfo = rewardAd.mediationManager?.showEcpm
                    if (ecpmInfo != null) {
                        ecpmInfo.sdkName?.takeIf { it.isNotBlank() }?.let { network = mapNetwork(it) }
                        ecpmInfo.requestId?.takeIf { it.isNotBlank() }?.let { reqId = it }
                        // ecpm arrives as a string: "1234" becomes 12.34, and a null or
                        // non-numeric value leaves 0.0.
                        ecpm = ecpmInfo.ecpm?.toDoubleOrNull()?.let { it / 100.0 } ?: 0.0
                    }
                } catch (_: Throwable) { /* 取不到保持兜底 */ }
                // The slot id is read again outside the try and falls back to an empty string,
                // unlike toAdResult, which falls back to the placement id.
                onComplete(AdResult(
                    reqId,
                    network,
                    ecpm,
                    mediation,
                    rewardAd.mediationManager?.showEcpm?.slotId ?: "",
                ))
            }
        })
        rewardAd.showRewardVideoAd(activity)
    }

    // ---------- 插全屏 ----------

    override fun showInterstitial(
        scene: String,
        placementId: String,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // 不可展示时直接 onDismiss
        if (placementId.isBlank()) { onDismiss(); return }
        // A blank placement, no current activity or an SDK that is not ready all end in onDismiss
        // rather than onError, so callers carry on as if the interstitial had closed.
        val act = App.currentActivity
        if (act == null || !available) { onDismiss(); return }
        main.post { loadAndShowFullScreen(act, scene, placementId, onShown, onDismiss, onError) }
    }

    private fun loadAndShowFullScreen(
        activity: Activity,
        scene: String,
        placementId: String,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val settled = Ref.BooleanRef()      // 保证 onDismiss / onError 只回调一次
        val shown = Ref.BooleanRef()        // 是否已展示：超时时决定按关闭处理还是按失败处理
        val fullAd = Ref.ObjectRef<TTFullScreenVideoAd?>()

        // done and fail both go through the same settled Ref, so whichever runs first wins and the
        // other does nothing.
        fun done() = loadAndShowFullScreenDone(settled, onDismiss)

        fun fail(msg: String) = loadAndShowFullScreenFail(settled, placementId, this, scene, onError, msg)

        // 单一总超时：涵盖从加载到播放的整段生命周期
        lateinit var timeout: Runnable
        // The timeout is not removed when the ad appears and stays posted through playback;
        // onAdClose removes it. When it fires after 30 s with shown true, it ends as a dismissal,
        // and before any show it ends as a load failure. If it fires after settling, the settled
        // check makes it do nothing.
        timeout = Runnable {
            if (!settled.element) {
                android.util.Log.w(TAG, "插全屏加载/播放超时 placement=$placementId shown=${shown.element}")
                if (shown.element) {
                    // 已展示后超时：按关闭处理，不误报
                    done()
                } else {
                    fail("插全屏加载超时")
                }
            }
        }
        main.postDelayed(timeout, 30_000)

        // 插全屏不申请奖励（非激励），mediationSlot 同激励视频请求错误详情
        val slot = AdSlot.Builder()
            .setCodeId(placementId)
            .setOrientation(TTAdConstant.VERTICAL)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build()
            )
            .build()
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        // The listener class receives every Ref and callback the finishing paths need, including
        // shown, fullAd and timeout, so it shares the same state as the timeout above.
        ttAdNative.loadFullScreenVideoAd(slot, GroMoreAdGatewayFullScreenAdListener(
            settled, placementId, this, scene, onError, fullAd, activity, timeout, shown, onShown, onDismiss,
        ))
    }

    /**
     * The interaction listener is set first, then the ad is shown. onAdShow builds an AdResult
     * from showEcpm with the rewarded path's fallbacks, and runCatching turns an SDK failure while
     * reading it into all fallbacks. Completion and skip do nothing, so a skipped interstitial
     * still ends as a dismissal when it closes.
     */
    internal fun showFullScreen(
        activity: Activity,
        fullAd: TTFullScreenVideoAd,
        timeout: Runnable,
        onShown: (AdResult) -> Unit,
        done: () -> Unit,
        fail: (String) -> Unit,
    ) {
        fullAd.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onAdShow() {
                val ecpmInfo = runCatching { fullAd.mediationManager?.showEcpm }.getOrNull()
                onShown(AdResult(
                    ecpmInfo?.requestId?.takeIf { it.isNotBlank() } ?: "gm_${UUID.randomUUID().toString().take(12)}",
                    ecpmInfo?.sdkName?.takeIf { it.isNotBlank() }?.let { mapNetwork(it) } ?: "pangle",
                    ecpmInfo?.ecpm?.toDoubleOrNull()?.let { it / 100.0 } ?: 0.0,
                    mediation,
                    ecpmInfo?.slotId ?: "",
                ))
            }
            override fun onAdVideoBarClick() {}
            override fun onAdClose() {
                // Removing the shared timeout here keeps it from later ending the call a second
                // way; done then settles it as a dismissal.
                main.removeCallbacks(timeout)
                done()
                runCatching { fullAd.mediationManager?.destroy() }
            }
            override fun onVideoComplete() {}
            override fun onSkippedVideo() {}
        })
        fullAd.showFullScreenVideoAd(activity)
    }

    // ---------- Banner / 信息流模板广告 ----------

    override fun loadBanner(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("GroMore 未初始化"); return }
        if (placementId.isBlank()) { onError("Banner 广告位未配置"); return }
        // 宽度按容器实际像素换算 dp，容器尚未布局时取屏宽
        main.post {
            val density = activity.resources.displayMetrics.density
            // Example: a 1080 px container at density 3.0 gives 360 dp; a container not yet
            // measured, with width 0, falls back to the screen width in dp.
            val wDp = container.width.takeIf { it > 0 }?.let { it / density }
                ?: (activity.resources.displayMetrics.widthPixels / density)
            // Banner asks for an 80 dp height.
            loadExpress(activity, "banner", placementId, container, wDp, 80f, isBanner = true, onShown, onClick, onError)
        }
    }

    override fun loadNativeExpress(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        widthDp: Float,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!available) { onError("GroMore 未初始化"); return }
        if (placementId.isBlank()) { onError("信息流广告位未配置"); return }
        // Native passes a 0 dp height; a rendered height of 0 or less is later added as
        // WRAP_CONTENT.
        main.post { loadExpress(activity, "native", placementId, container, widthDp, 0f, isBanner = false, onShown, onClick, onError) }
    }

    /** Banner / 信息流共用：createAdNative + TTNativeExpressAd.render */
    private fun loadExpress(
        activity: Activity,
        scene: String,
        placementId: String,
        container: ViewGroup,
        widthDp: Float,
        heightDp: Float,
        isBanner: Boolean,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val settled = Ref.BooleanRef()

        // fail settles the call and reports ad type 3 for banner or 4 for native.
        fun fail(msg: String) = loadExpressFail(settled, isBanner, placementId, this, scene, onError, msg)

        val timeout = Runnable {
            if (!settled.element) fail("广告加载超时")
        }
        // Shorter than the 30 s used for rewarded and interstitial; it covers loading and
        // rendering and is removed once rendering succeeds or fails.
        main.postDelayed(timeout, 15_000)

        val slot = AdSlot.Builder()
            .setCodeId(placementId)
            .setAdCount(1)
            // 期望渲染尺寸（dp）
            .setExpressViewAcceptedSize(widthDp, heightDp)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build()
            )
            .build()
        val adNative = TTAdSdk.getAdManager().createAdNative(activity)

        val listener = object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                main.removeCallbacks(timeout)
                fail("GroMore 加载失败 $code ${msg ?: ""}")
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                // Only the first ad is used, matching setAdCount(1); a null or empty list fails as
                // no fill.
                val ad = ads?.firstOrNull() ?: run { main.removeCallbacks(timeout); fail("无广告填充"); return }
                ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    // Click and show have no settled guard, so they fire once for each click or
                    // impression the SDK reports.
                    override fun onAdClicked(view: View?, type: Int) { onClick(toAdResult(ad, placementId)) }
                    override fun onAdShow(view: View?, type: Int) { onShown(toAdResult(ad, placementId)) }
                    override fun onRenderFail(view: View?, msg: String?, code: Int) {
                        main.removeCallbacks(timeout)
                        fail("渲染失败 $code ${msg ?: ""}")
                        runCatching { ad.destroy() }
                    }
                    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                        // 已超时或已失败：丢弃迟到的广告
                        if (settled.element) { runCatching { ad.destroy() }; return }
                        if (view == null) {
                            main.removeCallbacks(timeout)
                            fail("渲染结果为空")
                            runCatching { ad.destroy() }
                            return
                        }
                        settled.element = true
                        main.removeCallbacks(timeout)
                        // The map keeps one ad per container; put returns the ad it replaced, and
                        // that ad is destroyed before its view is cleared out.
                        expressByContainer.put(container, ad)?.let { old -> runCatching { old.destroy() } }
                        container.removeAllViews()
                        (view.parent as? ViewGroup)?.removeView(view)
                        // Example: a height of 90 at density 2.75 gives 247.5 px, truncated to
                        // 247.
                        val h = if (height > 0f) dp(activity, height) else ViewGroup.LayoutParams.WRAP_CONTENT
                        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
                        container.visibility = View.VISIBLE
                    }
                })
                ad.render()
            }
        }
        if (isBanner) adNative.loadBannerExpressAd(slot, listener) else adNative.loadNativeExpressAd(slot, listener)
    }

    /**
     * Posted so it runs on the same handler as the loads, after any load already queued there.
     * Removing the map entry before destroying means a later render for this container finds
     * nothing to replace.
     */
    override fun destroyContainer(container: ViewGroup) {
        main.post {
            expressByContainer.remove(container)?.let { runCatching { it.destroy() } }
            container.removeAllViews()
            container.visibility = View.GONE
        }
    }

    /**
     * Holds each container and its ad until destroyContainer removes them or a new render for that
     * container replaces the ad.
     */
    internal val expressByContainer: MutableMap<ViewGroup, TTNativeExpressAd> = HashMap()

    /**
     * Converts dp to pixels with the activity's display metrics, truncating toward zero.
     */
    internal fun dp(activity: Activity, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics).toInt()

    /** 从模板广告的展示信息组装 [AdResult]，取不到的字段用兜底值 */
    internal fun toAdResult(ad: TTNativeExpressAd, placementId: String): AdResult {
        var network = "pangle"
        var ecpm = 0.0
        var reqId = "gm_${UUID.randomUUID().toString().take(12)}"
        // Unlike the rewarded path, the slot falls back to the placement id.
        var slot = placementId
        try {
            val ecpmInfo = ad.mediationManager?.showEcpm
            if (ecpmInfo != null) {
                ecpmInfo.sdkName?.takeIf { it.isNotBlank() }?.let { network = mapNetwork(it) }
                ecpmInfo.requestId?.takeIf { it.isNotBlank() }?.let { reqId = it }
                ecpmInfo.slotId?.takeIf { it.isNotBlank() }?.let { slot = it }
                ecpm = ecpmInfo.ecpm?.toDoubleOrNull()?.let { it / 100.0 } ?: 0.0
            }
        } catch (_: Throwable) { /* 取不到保持兜底 */ }
        return AdResult(reqId, network, ecpm, mediation, slot)
    }

    // ---------- 开屏 ----------

    /**
     * 展示一次穿山甲开屏：加载或渲染失败 → onError；关闭或兜底超时 → onDismiss（至少展示 3s）。
     * onError / onDismiss 由 settled 标记保证只回调一次。
     */
    override fun showSplash(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Unlike the interstitial entry, it reports an error rather than dismissing when not
        // ready, and it uses the activity passed in instead of reading the current one.
        if (!available) { onError("GroMore 未初始化"); return }
        if (placementId.isBlank()) { onError("开屏广告位未配置"); return }
        main.post { loadSplash(activity, placementId, container, onShown, onDismiss, onError) }
    }

    private fun loadSplash(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val settled = Ref.BooleanRef()
        // 保底展示时长
        val minShowDurationMs = 3_000L
        // Stays 0 until onSplashAdShow records the wall-clock show time; splashDone treats 0 as
        // never shown.
        val showAt = Ref.LongRef()
        // Both timeouts live in Refs so the finishing helpers can remove whichever were posted; a
        // Ref still holding null is skipped.
        val loadTimeout = Ref.ObjectRef<Runnable?>()
        val showTimeout = Ref.ObjectRef<Runnable?>()

        fun done() = loadSplashDone(settled, loadTimeout, showTimeout, showAt, minShowDurationMs, this, onDismiss)

        fun fail(msg: String) = loadSplashFail(settled, loadTimeout, showTimeout, placementId, this, onError, msg)

        // 加载兜底超时：到时按关闭处理
        main.postDelayed(Runnable { done() }.also { loadTimeout.element = it }, 10_000)

        // 广告位宽高按当前屏幕设置
        val dm = activity.resources.displayMetrics
        // Asks for an image size equal to the full screen in pixels.
        val slot = AdSlot.Builder()
            .setCodeId(placementId)
            .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build()
            )
            .build()
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        // The trailing 10_000 is the timeout argument of the SDK's loadSplashAd; the load Runnable
        // above is the gateway's own, separate timer.
        ttAdNative.loadSplashAd(slot, object : TTAdNative.CSJSplashAdListener {
            // Load success does nothing; the ad is used only once rendering succeeds.
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {}

            override fun onSplashLoadFail(error: CSJAdError?) {
                fail("开屏加载失败 ${error?.code} ${error?.msg ?: ""}")
            }

            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                // A render that arrives after a timeout or failure has settled the call is
                // ignored.
                if (settled.element) return
                val splash = ad ?: run { fail("广告对象为空"); return }
                val view = splash.splashView ?: run { fail("开屏视图为空"); return }
                // The load timeout is removed only after both null checks pass; a null ad or view
                // fails through loadSplashFail, which removes it as well.
                loadTimeout.element?.let { main.removeCallbacks(it) }
                splash.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                    override fun onSplashAdShow(shownAd: CSJSplashAd?) {
                        showAt.element = System.currentTimeMillis()
                        val ecpmInfo = runCatching { splash.mediationManager?.showEcpm }.getOrNull()
                        onShown(AdResult(
                            ecpmInfo?.requestId?.takeIf { it.isNotBlank() } ?: "gm_${UUID.randomUUID().toString().take(12)}",
                            ecpmInfo?.sdkName?.takeIf { it.isNotBlank() }?.let { mapNetwork(it) } ?: "pangle",
                            ecpmInfo?.ecpm?.toDoubleOrNull()?.let { it / 100.0 } ?: 0.0,
                            mediation,
                            ecpmInfo?.slotId?.takeIf { it.isNotBlank() } ?: placementId,
                        ))
                    }
                    override fun onSplashAdClick(clickedAd: CSJSplashAd?) {}
                    // Closing goes through done, which may hold onDismiss back to meet the 3 s
                    // minimum.
                    override fun onSplashAdClose(closedAd: CSJSplashAd?, closeType: Int) { done() }
                })
                container.removeAllViews()
                (view.parent as? ViewGroup)?.removeView(view)
                container.addView(view)
                // 展示阶段兜底：到时按关闭处理
                main.postDelayed(Runnable { done() }.also { showTimeout.element = it }, 10_000)
            }

            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                fail("开屏渲染失败 ${error?.code} ${error?.msg ?: ""}")
            }
        }, 10_000)
    }

    // ---------- 工具 ----------

    /** 网络名映射：常见 ADN 归一为固定枚举，未知保留原串（小写） */
    internal fun mapNetwork(sdkName: String): String = when {
        // Branches are tried in order and the first match wins, ignoring case. For example
        // "Pangle_SDK" gives "pangle", "GDT" gives "gdt", "Sigmob" gives "sigmob", and "Mintegral"
        // matches none and comes back as "mintegral". Because the "ks" test comes before baidu and
        // sigmob, any name containing those two letters maps to "ks".
        sdkName.contains("pangle", true)
            || sdkName.contains("穿山甲", true)
            || sdkName.contains("csj", true)
            || sdkName.contains("toutiao", true) -> "pangle"
        sdkName.contains("gdt", true)
            || sdkName.contains("优量汇", true) -> "gdt"
        sdkName.contains("ks", true)
            || sdkName.contains("快手", true) -> "ks"
        sdkName.contains("baidu", true)
            || sdkName.contains("百度", true) -> "baidu"
        sdkName.contains("sigmob", true) -> "sigmob"
        else -> sdkName.lowercase()
    }

    companion object {
        internal const val TAG = "GroMoreAdGateway"
    }
}

// ---------- 收尾函数（网关与监听类共用）----------

/** 激励加载/播放失败收敛：只回调一次 onError，并撤掉总超时。 */
internal fun loadAndShowFail(
    settled: Ref.BooleanRef,
    gateway: GroMoreAdGateway,
    timeout: Runnable,
    onError: (String) -> Unit,
    msg: String,
) {
    // The flag is set before onError runs, so a timeout or late callback that runs during or after
    // onError finds the call settled.
    if (!settled.element) { settled.element = true; gateway.main.removeCallbacks(timeout); onError(msg) }
}

/** 插全屏正常结束：只回调一次 onDismiss。 */
internal fun loadAndShowFullScreenDone(settled: Ref.BooleanRef, onDismiss: () -> Unit) {
    // No timeout is removed here; callers either remove it first, as onAdClose does, or are the
    // timeout itself.
    if (!settled.element) { settled.element = true; onDismiss() }
}

/** 插全屏失败：只回调一次 onError，并做诊断上报。 */
internal fun loadAndShowFullScreenFail(
    settled: Ref.BooleanRef,
    placementId: String,
    gateway: GroMoreAdGateway,
    scene: String,
    onError: (String) -> Unit,
    msg: String,
) {
    if (!settled.element) {
        settled.element = true
        android.util.Log.w(GroMoreAdGateway.TAG, "插全屏失败 placement=$placementId $msg")
        // The first integer in the message becomes the reported code, so "插全屏加载失败
        // 40020 x" gives "40020". A message with no digits, such as the timeout text,
        // gives "unknown".
        val code = Regex("(-?\\d+)").find(msg)?.value ?: "unknown"
        // Reported with ad type 2.
        gateway.diag(2, scene, placementId, code, msg)
        onError(msg)
    }
}

/** Banner / 信息流失败：只回调一次 onError，并做诊断上报。 */
internal fun loadExpressFail(
    settled: Ref.BooleanRef,
    isBanner: Boolean,
    placementId: String,
    gateway: GroMoreAdGateway,
    scene: String,
    onError: (String) -> Unit,
    msg: String,
) {
    if (!settled.element) {
        settled.element = true
        android.util.Log.w(GroMoreAdGateway.TAG, "${if (isBanner) "Banner" else "Native"} 失败 placement=$placementId $msg")
        val adType = if (isBanner) 3 else 4
        // Same first-integer rule as the interstitial helper; because the pattern keeps a leading
        // minus, "渲染失败 -3 x" gives "-3".
        val code = Regex("(-?\\d+)").find(msg)?.value ?: "unknown"
        gateway.diag(adType, scene, placementId, code, msg)
        onError(msg)
    }
}

/** 开屏失败：撤掉两个超时，只回调一次 onError，并做诊断上报。 */
internal fun loadSplashFail(
    settled: Ref.BooleanRef,
    loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    placementId: String,
    gateway: GroMoreAdGateway,
    onError: (String) -> Unit,
    msg: String,
) {
    if (!settled.element) {
        settled.element = true
        // A Ref still holding null is skipped, as the show timeout is when loading fails before
        // any render.
        loadTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        showTimeoutRunnable.element?.let { gateway.main.removeCallbacks(it) }
        android.util.Log.w(GroMoreAdGateway.TAG, "开屏失败 placement=$placementId $msg")
        // A load failure with a null error builds "开屏加载失败 null ", which has no digits, so the code
        // becomes "unknown".
        val code = Regex("(-?\\d+)").find(msg)?.value ?: "unknown"
        // Reported with scene "splash" and ad type 5 whichever stage failed.
        gateway.diag(5, "splash", placementId, code, msg)
        onError(msg)
    }
}

/** GroMore 开屏结束：走共用的最短展示时长规则 [splashDone]。 */
internal fun loadSplashDone(
    settled: Ref.BooleanRef,
    loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showAt: Ref.LongRef,
    minShowDurationMs: Long,
    gateway: GroMoreAdGateway,
    onDismiss: () -> Unit,
) = splashDone(settled, loadTimeoutRunnable, showTimeoutRunnable, showAt, minShowDurationMs, gateway.main, onDismiss)

/** 开屏统一收尾（GroMore / 塔酷共用）：撤掉两个超时，补足最短展示时长后只回调一次 onDismiss。 */
internal fun splashDone(
    settled: Ref.BooleanRef,
    loadTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showTimeoutRunnable: Ref.ObjectRef<Runnable?>,
    showAt: Ref.LongRef,
    minShowDurationMs: Long,
    main: android.os.Handler,
    onDismiss: () -> Unit,
) {
    if (!settled.element) {
        settled.element = true
        loadTimeoutRunnable.element?.let { main.removeCallbacks(it) }
        showTimeoutRunnable.element?.let { main.removeCallbacks(it) }
        // If the splash never showed, showAt is 0 and elapsed becomes Long.MAX_VALUE, so onDismiss
        // runs at once. Example: shown at 10_000 ms and closed at 11_200 ms gives an elapsed time
        // of 1_200, so onDismiss is posted 1_800 ms later.
        val elapsed = if (showAt.element > 0L) System.currentTimeMillis() - showAt.element else Long.MAX_VALUE
        if (elapsed < minShowDurationMs) {
            // settled is already true while the delayed dismissal waits, so any timeout or fail
            // that runs in that window does nothing.
            main.postDelayed({ onDismiss() }, minShowDurationMs - elapsed)
        } else {
            onDismiss()
        }
    }
}
