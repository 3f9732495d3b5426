/*
 * Forwards banner load and display events to the caller's callbacks. Whichever of onBannerLoaded
 * or onBannerFailed runs first sets the shared settled flag and removes the timeout runnable from
 * gateway.main. On failure it also calls onError, once. Show and auto-refresh events each convert
 * ATAdInfo through gateway.toResult and call onShown, so onShown can fire many times for one
 * banner.
 */
package com.garnevo.cniu.ads

import android.util.Log
import com.anythink.banner.api.ATBannerListener
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import kotlin.jvm.internal.Ref

/** 塔酷 Banner 加载/展示监听。 */
internal class BannerAdListener(
    private val settled: Ref.BooleanRef,
    private val gateway: TopOnAdGateway,
    private val timeout: Runnable,
    private val placementId: String,
    private val onError: (String) -> Unit,
    private val onClick: (AdResult) -> Unit,
    private val onShown: (AdResult) -> Unit,
) : ATBannerListener {
    override fun onBannerLoaded() {
        if (!settled.element) {
            settled.element = true
            gateway.main.removeCallbacks(timeout)
            Log.i("TopOnAdGateway", "塔酷Banner加载成功 $placementId")
        }
    }

    override fun onBannerFailed(error: AdError) {
        // The error code falls back to "unknown" when it is null, and the full error info falls
        // back to this built message.
        val msg = "Banner加载失败 ${error.code} ${error.desc} platform=${error.platformCode}/${error.platformMSG}"
        // scene=banner，placement=广告位 ID，code=失败原因，msg=错误信息。
        gateway.diag(3, "banner", placementId, error.code ?: "unknown", error.fullErrorInfo ?: msg)
        if (!settled.element) { settled.element = true; gateway.main.removeCallbacks(timeout); onError(msg) }
    }

    override fun onBannerClicked(info: ATAdInfo) {
        onClick(gateway.toResult(info, placementId))
    }

    override fun onBannerShow(info: ATAdInfo) {
        onShown(gateway.toResult(info, placementId))
    }

    override fun onBannerClose(info: ATAdInfo) {}
    override fun onBannerAutoRefreshed(info: ATAdInfo) {
        onShown(gateway.toResult(info, placementId))
    }
    override fun onBannerAutoRefreshFail(error: AdError) {
        // Refresh failures are only reported: settled and the callbacks are left alone, so no
        // onError follows a load that already settled.
        gateway.diag(3, "banner", placementId, error.code ?: "refresh_fail", "Banner刷新失败 ${error.desc}")
    }
}
