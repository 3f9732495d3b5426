/*
 * Listens for a full-screen video load and, once an ad is cached, hands it to the gateway's
 * showFullScreen with adapters for shown, dismissed and failed events. The settled and shown flags
 * and the ad holder are Ref boxes shared with whoever built this listener, so every adapter and
 * the caller see the same state. Load errors and a missing ad both end in
 * loadAndShowFullScreenFail.
 */
package com.garnevo.cniu.ads

import android.app.Activity

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd

import kotlin.jvm.internal.Ref

internal class GroMoreAdGatewayFullScreenAdListener(
    private val settled: Ref.BooleanRef,
    private val placementId: String,
    private val gateway: GroMoreAdGateway,
    private val scene: String,
    private val onError: (String) -> Unit,
    private val ad: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val activity: Activity,
    private val timeout: Runnable,
    private val shown: Ref.BooleanRef,
    private val onShown: (AdResult) -> Unit,
    private val onDismiss: () -> Unit,
) : TTAdNative.FullScreenVideoAdListener {
    /**
     * Stored so the cached callback can fall back to it if that callback receives null.
     */
    override fun onFullScreenVideoAdLoad(fullAd: TTFullScreenVideoAd?) {
        ad.element = fullAd
    }

    /**
     * Does nothing; showing happens only in the overload that carries the ad.
     */
    override fun onFullScreenVideoCached() {
    }

    override fun onFullScreenVideoCached(fullAd: TTFullScreenVideoAd?) {
        // An ad cached after the timeout or a failure settled the call is dropped unshown.
        if (settled.element) { runCatching { fullAd?.mediationManager?.destroy() }; return }
        val c = fullAd ?: ad.element
        if (c == null) {
            loadAndShowFullScreenFail(
                settled, placementId, gateway, scene, onError, "插全屏广告对象为空",
            )
            return
        }
        gateway.showFullScreen(
            activity, c, timeout,
            GroMoreAdGatewayFullScreenShown(shown, onShown),
            GroMoreAdGatewayFullScreenDismissed(settled, onDismiss),
            GroMoreAdGatewayFullScreenFailed(settled, placementId, gateway, scene, onError),
        )
    }

    override fun onError(code: Int, msg: String?) {
        loadAndShowFullScreenFail(
            settled, placementId, gateway, scene, onError,
            "插全屏加载失败 $code ${msg.orEmpty()}",
        )
    }
}
