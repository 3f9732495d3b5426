/*
 * Routes ad requests for a scene to one of the registered AdGateway instances, keyed by their
 * mediation name. Placement choice comes from AdSdkConfig.current when it is present: the scene's
 * entries are looked up by canonical name first and raw name second, blank placement ids are
 * dropped, and the preferred mediation is sorted ahead of descending weight. Reward and
 * interstitial requests walk a candidate chain and move to the next gateway on each error
 * callback, while banner, native and splash requests use the single resolved gateway. init must
 * run before any request, because gateway() and resolve() both throw when defaultGateway is unset.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.garnevo.cniu.risk.SceneRiskGate
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object AdManager {

    /**
     * Holds one gateway per mediation name; registering a second gateway under the same name
     * replaces the first.
     */
    private val gateways = HashMap<String, AdGateway>()
    /**
     * Last-resort gateway for gateway() and resolve(); it is only set through init.
     */
    private var defaultGateway: AdGateway? = null

    fun init(defaultGateway: AdGateway) {
        // The default is also registered, so it can be reached by its mediation name and is
        // included in the chain search.
        this.defaultGateway = defaultGateway
        register(defaultGateway)
    }

    fun register(g: AdGateway) {
        gateways[g.mediation] = g
    }

    /**
     * Returns the registered gateway even when it is unavailable, unlike gateway().
     */
    fun raw(mediation: String): AdGateway? = gateways[mediation]

    /** 至少一个真实（非 mock）网关可用 */
    fun gatewaysReady(): Boolean =
        gateways.values.any { it.mediation != "mock" && it.available }

    /**
     * A null name, an unknown name or an unavailable gateway all fall back to the default.
     */
    fun gateway(mediation: String?): AdGateway {
        (if (mediation != null) gateways[mediation] else null)?.let { if (it.available) return it }
        return defaultGateway ?: error("AdManager 未初始化")
    }

    /**
     * config 聚合解析：scenes[scene]（canonical/原名均查）→ 剔除空 placement → 偏好 prefer 家、再按 weight 降序，
     * 取第一个可用网关。config 未拉到时退回 AdSdkConfig.resolve；都不可用则用默认网关。
     */
    private fun resolve(scene: String, mediation: String?): Pair<AdGateway, String> {
        // A blank mediation is treated as no preference.
        val prefer = mediation?.takeIf { it.isNotBlank() }
        val cfg = AdSdkConfig.current
        // Example: entries A (weight 5) and B (weight 9) with prefer A sort as A, B, because the
        // preference key outranks weight; with no preference they sort as B, A.
        val list = if (cfg != null) {
            val key = SdkConfig.canonical(scene)
            (cfg.scenes[key] ?: cfg.scenes[scene] ?: emptyList())
                .filter { it.placementId.isNotBlank() }
                .sortedWith(compareByDescending<PlacementCfg> { if (it.mediation == prefer) 1 else 0 }
                    .thenByDescending { it.weight })
        } else {
            // If AdSdkConfig.resolve returns null, the single entry's fields are blank.
            val r = AdSdkConfig.resolve(scene, prefer)
            listOf(PlacementCfg(r?.first ?: "", r?.second ?: "", 0))
        }
        // Unlike candidateChain, this loop accepts mock gateways and returns the first available
        // match.
        for (p in list) {
            val g = gateways[p.mediation]
            if (g != null && g.available) return g to p.placementId
        }
        // The placement returned here is blank when AdSdkConfig.resolve returns null.
        val fallback = AdSdkConfig.resolve(scene, prefer)
        return defaultGateway!! to (fallback?.second ?: "")
    }

    /**
     * 激励视频：指定 placementId 时直接走 resolve 出的单家；
     * 否则按候选链逐家尝试，onError 触发下一家，首个 onComplete 胜出即止。
     */
    fun showReward(
        scene: String,
        mediation: String?,
        placementId: String?,
        onComplete: (AdResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The ban check runs before preCheck, so a banned state reports through onError without
        // calling preCheck.
        if (SceneRiskGate.isBanned()) {
            Log.w("AdManager", "环节风控封禁中，拒播激励视频 scene=$scene")
            onError("当前网络环境异常，暂无法继续")
            return
        }
        SceneRiskGate.preCheck("ad_before")
        val prefer = mediation?.takeIf { it.isNotBlank() }

        val explicitPid = placementId?.takeIf { it.isNotBlank() }
        var lastErr = "暂无可用广告"
        // An explicit placement id bypasses the chain: only one gateway is tried, and its onError
        // goes straight to the caller.
        if (explicitPid != null) {
            val (g, _) = resolve(scene, prefer)
            g.showReward(scene, explicitPid, onComplete, onError)
            return
        }
        val chain = candidateChain(scene, prefer)
        var idx = 0
        // done ensures onComplete fires at most once, even if a gateway calls back after the chain
        // has moved on.
        var done = false
        fun attempt() {
            if (done) return
            // After the chain is exhausted, the caller gets the most recent failure or skip
            // message, or the initial text if nothing updated it.
            if (idx >= chain.size) { onError(lastErr); return }
            val (g, pid) = chain[idx++]
            // Example: a chain of [X with a blank placement, Y] records X's not-configured message
            // and immediately tries Y.
            if (pid.isBlank() && g.mediation != "mock") {
                // 真平台 placement 为空 → 跳过本家继续下一个
                lastErr = "${g.mediation} 激励广告位未配置"; attempt(); return
            }
            // Each gateway's error callback re-enters attempt, so gateways are tried one at a
            // time, in chain order.
            g.showReward(scene, pid, { r -> if (!done) { done = true; onComplete(r) } }) { e ->
                Log.w("AdManager", "${g.mediation} 激励失败，尝试下一聚合: $e")
                lastErr = e
                attempt()
            }
        }
        attempt()
    }

    /** 协程版激励视频：按候选链播放，完成返回 AdResult，失败返回 null。 */
    suspend fun awaitReward(scene: String): AdResult? = suspendCancellableCoroutine { cont ->
        showReward(scene, null, null, { r -> if (cont.isActive) cont.resume(r) }) {
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * 插屏：按候选链逐家尝试。失败时若尚未展示则换下一家；已展示过或已结束则只 dismiss。
     * 链走完仍无展示 → onError。
     */
    fun showInterstitial(
        scene: String,
        mediation: String?,
        onShown: (AdResult) -> Unit,
        onDismiss: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (SceneRiskGate.isBanned()) {
            Log.w("AdManager", "环节风控封禁中，跳过插屏 scene=$scene")
            onDismiss(); return
        }
        val prefer = mediation?.takeIf { it.isNotBlank() }
        val chain = candidateChain(scene, prefer)
        var idx = 0
        // Once any gateway has displayed an ad, a later error ends the flow with onDismiss instead
        // of trying another gateway.
        var shown = false
        var finished = false
        var lastErr = "插屏广告暂无填充"
        fun attempt() {
            if (finished) return
            if (idx >= chain.size) { finished = true; onError(lastErr); return }
            val (g, pid) = chain[idx++]
            // Unlike showReward, a blank placement ends the flow with onDismiss rather than
            // skipping to the next gateway.
            if (pid.isBlank() && g.mediation != "mock") {
                // 真平台 placement 为空 → 直接结束
                finished = true; onDismiss(); return
            }
            // The dismiss callback sets finished, so any error reported after a dismissal cannot
            // start another attempt.
            g.showInterstitial(scene, pid,
                { r -> shown = true; onShown(r) },
                { finished = true; onDismiss() },
                { e ->
                    Log.w("AdManager", "${g.mediation} 插屏失败，尝试下一聚合: $e")
                    lastErr = e
                    if (shown || finished) { finished = true; onDismiss() } else attempt()
                })
        }
        attempt()
    }

    /**
     * 候选链：config 场景内非空 placement，偏好 prefer 家、再按 weight 降序；
     * 只取可用的真实网关，每家只取一次。为空时退回 resolve 的单家结果。
     */
    private fun candidateChain(scene: String, prefer: String?): List<Pair<AdGateway, String>> {
        // Mock gateways and repeated mediations are dropped, so each real mediation appears once,
        // at the position of its highest-ranked entry.
        val cfg = AdSdkConfig.current
        val key = SdkConfig.canonical(scene)
        val list = if (cfg != null) {
            (cfg.scenes[key] ?: cfg.scenes[scene] ?: emptyList())
                .filter { it.placementId.isNotBlank() }
                .sortedWith(compareByDescending<PlacementCfg> { if (it.mediation == prefer) 1 else 0 }
                    .thenByDescending { it.weight })
        } else {
            emptyList()
        }
        val out = ArrayList<Pair<AdGateway, String>>()
        val seen = HashSet<String>()
        for (p in list) {
            val g = gateways[p.mediation]
            if (g != null && g.available && g.mediation != "mock" && seen.add(p.mediation)) {
                out.add(g to p.placementId)
            }
        }
        // The fallback pair from resolve may be a mock gateway or carry a blank placement, and
        // callers check for both cases.
        if (out.isEmpty()) {
            val (g, pid) = resolve(scene, prefer)
            out.add(g to pid)
        }
        return out
    }

    fun loadBanner(scene: String, activity: Activity, container: ViewGroup,
                   onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit) {
        // No preference is passed, so weight alone orders the configured entries.
        val (g, pid) = resolve(scene, null)
        // 真平台 placement 为空 → 不展示
        if (pid.isBlank() && g.mediation != "mock") { onError("Banner 广告位未配置"); return }
        g.loadBanner(activity, pid, container, onShown, onClick, onError)
    }

    fun loadNativeExpress(scene: String, activity: Activity, container: ViewGroup, widthDp: Float,
                          onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit) {
        val (g, pid) = resolve(scene, null)
        // 真平台 placement 为空 → 不展示
        if (pid.isBlank() && g.mediation != "mock") { onError("信息流广告位未配置"); return }
        g.loadNativeExpress(activity, pid, container, widthDp, onShown, onClick, onError)
    }

    fun showSplash(scene: String, activity: Activity, container: ViewGroup,
                   onShown: (AdResult) -> Unit, onDismiss: () -> Unit) {
        if (SceneRiskGate.isBanned()) {               // 环节风控封禁时跳过开屏
            Log.w("AdManager", "环节风控封禁，跳过开屏"); onDismiss(); return
        }
        val (g, pid) = resolve(scene, null)
        Log.i("AdManager", "开屏选择网关=${g.mediation} placement=$pid available=${g.available}")
        // 真平台 placement 为空 → 直接结束开屏
        if (pid.isBlank() && g.mediation != "mock") { Log.w("AdManager", "开屏广告位未配置，跳过"); onDismiss(); return }
        // Splash has no retry chain; errors are mapped to onDismiss, so the caller handles a
        // single end path.
        g.showSplash(activity, pid, container,
            onShown, onDismiss,
            // 出错时同样走 onDismiss
            { Log.w("AdManager", "开屏 onError，进首页"); onDismiss() })
    }

    fun destroyIn(container: ViewGroup) {
        // runCatching keeps one gateway's exception from stopping cleanup of the others, and every
        // registered gateway is asked, not just the one that filled the container.
        gateways.values.forEach { runCatching { it.destroyContainer(container) } }
    }
}
