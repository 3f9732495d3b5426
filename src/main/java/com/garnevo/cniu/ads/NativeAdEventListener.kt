/*
 * Turns impression and click events of a rendered native ad into AdResult values through
 * gateway.toResult and passes them to onShown and onClick. Video start, end and progress are
 * ignored. It keeps no settled flag, so every impression and click is forwarded.
 */
package com.garnevo.cniu.ads

import com.anythink.core.api.ATAdInfo
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener

/** 原生自渲染展示/点击监听。 */
internal class NativeAdEventListener(
    private val onShown: (AdResult) -> Unit,
    private val gateway: TopOnAdGateway,
    private val placementId: String,
    private val onClick: (AdResult) -> Unit,
) : ATNativeEventListener {
    override fun onAdImpressed(view: ATNativeAdView, adInfo: ATAdInfo) {
        onShown(gateway.toResult(adInfo, placementId))
    }

    override fun onAdClicked(view: ATNativeAdView, adInfo: ATAdInfo) {
        onClick(gateway.toResult(adInfo, placementId))
    }

    override fun onAdVideoStart(view: ATNativeAdView) {}
    override fun onAdVideoEnd(view: ATNativeAdView) {}
    override fun onAdVideoProgress(view: ATNativeAdView, progress: Int) {}
}
