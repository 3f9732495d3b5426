/*
 * Shows an interstitial as soon as it loads and then tracks it until it ends. The settled flag,
 * loadTimeout and showGuard are shared with the code that started the load. Each failure path goes
 * through failInterstitial and each normal end through finishInterstitial, and both get the same
 * flag and runnables. The shown flag records whether onInterstitialAdShow has run, and it decides
 * how a later video error is treated.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import kotlin.jvm.internal.Ref

/** 塔酷插全屏加载/展示监听。 */
internal class InterstitialAdListener(
    private val ad: ATInterstitial,
    private val activity: Activity,
    private val settled: Ref.BooleanRef,
    private val onError: (String) -> Unit,
    private val gateway: TopOnAdGateway,
    private val loadTimeout: Runnable,
    private val showGuard: Runnable,
    private val scene: String,
    private val placementId: String,
    private val shown: Ref.BooleanRef,
    private val onShown: (AdResult) -> Unit,
    private val onDismiss: () -> Unit,
) : ATInterstitialListener {
    override fun onInterstitialAdLoaded() {
        // Shows on the given activity from inside the load callback. Anything thrown by show
        // becomes a failure instead of escaping the callback.
        try {
            ad.show(activity)
        } catch (e: Throwable) {
            failInterstitial(settled, onError, gateway, loadTimeout, showGuard, "插屏展示异常 ${e.message}")
        }
    }

    override fun onInterstitialAdLoadFail(error: AdError) {
        val msg = "插全屏加载失败 ${error.code} ${error.desc} platform=${error.platformCode}/${error.platformMSG}"
        gateway.diag(2, scene, placementId, error.code ?: "unknown", error.fullErrorInfo ?: msg)
        failInterstitial(settled, onError, gateway, loadTimeout, showGuard, msg)
    }

    override fun onInterstitialAdClicked(info: ATAdInfo) {}
    override fun onInterstitialAdShow(info: ATAdInfo) {
        shown.element = true
        clearInterstitialTimers(gateway, loadTimeout, showGuard)
        // After both timers are handed to clearInterstitialTimers, showGuard is posted again to
        // run 90,000 ms (90 s) after display.
        gateway.main.postDelayed(showGuard, 90_000L)
        onShown(gateway.toResult(info, placementId))
    }

    override fun onInterstitialAdClose(info: ATAdInfo) {
        finishInterstitial(settled, onDismiss, gateway, loadTimeout, showGuard)
    }

    override fun onInterstitialAdVideoStart(info: ATAdInfo) {}
    override fun onInterstitialAdVideoEnd(info: ATAdInfo) {}
    override fun onInterstitialAdVideoError(error: AdError) {
        gateway.diag(2, scene, placementId, error.code ?: "play_fail", "插全屏播放失败 ${error.desc}")
        // Once the ad has been displayed, a playback error ends it as a dismissal through
        // onDismiss. Before display, the same error goes to onError as a failure.
        if (shown.element) finishInterstitial(settled, onDismiss, gateway, loadTimeout, showGuard) else failInterstitial(settled, onError, gateway, loadTimeout, showGuard, "插全屏播放失败 ${error.desc}")
    }
}
