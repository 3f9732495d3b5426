/*
 * Runs one rewarded-video attempt and shows the ad as soon as it loads. The caller shares the
 * settled, started, rewarded and result Ref boxes with this listener, so its timers see the same
 * state. A close handler that finds settled already true returns without reporting. When settled
 * is still false, it reports onComplete only if onReward fired and onError otherwise.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.util.Log

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener

import kotlin.jvm.internal.Ref

/** 激励视频回调。 */
internal class RewardVideoListener(
    private val ad: ATRewardVideoAd,
    private val activity: Activity,
    private val settled: Ref.BooleanRef,
    private val onError: (String) -> Unit,
    private val gateway: TopOnAdGateway,
    private val loadTimeout: Runnable,
    private val playGuard: Runnable,
    private val scene: String,
    private val placementId: String,
    private val started: Ref.BooleanRef,
    private val result: Ref.ObjectRef<AdResult?>,
    private val rewarded: Ref.BooleanRef,
    private val onComplete: (AdResult) -> Unit,
) : ATRewardVideoListener {
    override fun onRewardedVideoAdLoaded() {
        Log.i("TopOnAdGateway", "塔酷激励加载成功 ready=${ad.isAdReady}")
        // runCatching keeps an exception thrown by show inside this callback and sends it down the
        // failure path.
        runCatching { ad.show(activity) }.onFailure { e ->
            showRewardFail(settled, onError, gateway, loadTimeout, playGuard, "激励播放异常 ${e.message}")
        }
    }

    override fun onRewardedVideoAdPlayStart(info: ATAdInfo) {
        started.element = true
        result.element = gateway.toResult(info, placementId)
        showRewardClearTimers(gateway, loadTimeout, playGuard)
        // The timers are cleared before this post, so only this new two-minute (120000 ms)
        // playback guard stays pending.
        gateway.main.postDelayed(playGuard, 120000L)
    }

    override fun onReward(info: ATAdInfo) {
        rewarded.element = true
        result.element = gateway.toResult(info, placementId)
    }

    override fun onRewardedVideoAdPlayEnd(info: ATAdInfo) = Unit
    override fun onRewardedVideoAdPlayClicked(info: ATAdInfo) = Unit

    override fun onRewardedVideoAdPlayFailed(error: AdError, info: ATAdInfo?) {
        val msg = "激励播放失败 ${error.code} ${error.desc}"
        // A null error code is logged as "play_fail".
        gateway.diag(1, scene, placementId, error.code ?: "play_fail", msg)
        showRewardFail(settled, onError, gateway, loadTimeout, playGuard, msg)
    }

    override fun onRewardedVideoAdClosed(info: ATAdInfo) {
        showRewardClearTimers(gateway, loadTimeout, playGuard)
        // A settled attempt still gets its timers cleared, but it is never reported a second time.
        if (settled.element) return
        settled.element = true
        if (rewarded.element) {
            // The close info builds the result when none was recorded.
            onComplete(result.element ?: gateway.toResult(info, placementId))
        } else {
            onError("未完整观看激励视频")
        }
    }

    override fun onRewardedVideoAdFailed(error: AdError) {
        val msg = "激励加载失败 ${error.code} ${error.desc} platform=${error.platformCode}/${error.platformMSG}"
        // fullErrorInfo is logged when present, otherwise the composed message.
        gateway.diag(1, scene, placementId, error.code ?: "unknown", error.fullErrorInfo ?: msg)
        showRewardFail(settled, onError, gateway, loadTimeout, playGuard, msg)
    }
}
