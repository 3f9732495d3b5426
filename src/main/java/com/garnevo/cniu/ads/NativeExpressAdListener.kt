/*
 * Handles the load result of a native ad and passes a loaded ad to gateway.renderNative together
 * with the target container and width. The shared settled flag lets only the first outcome count.
 * Success, an empty ad and failure each set the flag and remove the timeout from gateway.main
 * before acting.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.ViewGroup
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeNetworkListener
import kotlin.jvm.internal.Ref

/** 信息流（native）加载监听，加载成功后交给 renderNative 渲染。 */
internal class NativeExpressAdListener(
    private val settled: Ref.BooleanRef,
    private val atNative: Ref.ObjectRef<ATNative?>,
    private val gateway: TopOnAdGateway,
    private val placementId: String,
    private val timeout: Runnable,
    private val onError: (String) -> Unit,
    private val activity: Activity,
    private val container: ViewGroup,
    private val widthDp: Float,
    private val onShown: (AdResult) -> Unit,
    private val onClick: (AdResult) -> Unit,
) : ATNativeNetworkListener {
    override fun onNativeAdLoaded() {
        // A load that arrives after the request has settled is ignored.
        if (settled.element) return
        // The ATNative is read through the ObjectRef at callback time, so it sees whatever
        // instance was stored there after this listener was built.
        val ad = atNative.element?.nativeAd
        if (ad == null) {
            gateway.diag(4, "native", placementId, "empty", "信息流广告对象为空")
            if (!settled.element) { settled.element = true; gateway.main.removeCallbacks(timeout); onError("信息流广告对象为空") }
            return
        }
        // Settling before renderNative means later render problems reach the caller only through
        // the onError passed to it.
        settled.element = true; gateway.main.removeCallbacks(timeout)
        gateway.renderNative(activity, ad, placementId, container, widthDp, onShown, onClick, onError)
    }

    override fun onNativeAdLoadFail(error: AdError) {
        val msg = "信息流加载失败 ${error.code} ${error.desc} platform=${error.platformCode}/${error.platformMSG}"
        // Failures are reported even after settling; only the call to onError is limited to the
        // first outcome.
        gateway.diag(4, "native", placementId, error.code ?: "unknown", error.fullErrorInfo ?: msg)
        if (!settled.element) { settled.element = true; gateway.main.removeCallbacks(timeout); onError(msg) }
    }
}
