/*
 * Contract each ad mediation backend implements: interstitial and rewarded display must be
 * provided, while splash, native express and banner by default call onError at once with a
 * not-supported message, so an unsupported format still reports failure through a callback.
 * Outcomes arrive through AdResult callbacks and errors as strings; destroyContainer does nothing
 * unless overridden.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.view.ViewGroup

/** 聚合广告网关：插屏 / 激励 / 开屏 / 信息流 / Banner 的统一接口。 */
interface AdGateway {
    /** 该聚合 SDK 是否可用；默认可用 */
    val available: Boolean get() = true
    val mediation: String
    /**
     * Results come only through callbacks: onShown gets the AdResult, onDismiss signals closing,
     * and onError gives a message string.
     */
    fun showInterstitial(
        scene: String,
        placementId: String,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit
    )

    /**
     * Has no dismiss callback; onComplete receives the AdResult.
     */
    fun showReward(
        scene: String,
        placementId: String,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit
    )

    /** 开屏：容器由聚合 SDK 填充；默认拒绝。 */
    fun showSplash(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit
    ) = onError("该聚合不支持开屏")

    /** 信息流（模板广告）：容器由聚合 SDK 填充渲染后的视图。默认拒绝。 */
    fun loadNativeExpress(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        widthDp: Float,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit
    ) = onError("该聚合不支持信息流")

    /** Banner：容器由聚合 SDK 填充广告视图。默认拒绝。 */
    fun loadBanner(
        activity: Activity,
        placementId: String,
        container: ViewGroup,
        onShown: (AdResult) -> Unit,
        onClick: (AdResult) -> Unit,
        onError: (String) -> Unit
    ) = onError("该聚合不支持 Banner")

    /** 销毁容器内广告视图；默认无操作，各聚合按需覆写。 */
    fun destroyContainer(container: ViewGroup) {}
}
