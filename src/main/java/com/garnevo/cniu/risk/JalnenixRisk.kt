/*
 * Wraps the RiskSdk risk-control library in a singleton facade whose calls log and swallow errors
 * instead of throwing. init turns on consent, optionally injects an OAID, then builds the config
 * and initializes the SDK. It then reports a "start" touchpoint and starts a background login
 * collection. Every other call checks isReady first, so it does nothing until init has succeeded.
 * bundle and evaluate turn SDK callbacks into suspending calls capped by a coroutine timeout,
 * returning "" or null on timeout or error. loginBundle reuses the prewarmed login bundle for 90
 * seconds.
 */
package com.garnevo.cniu.risk

import android.app.Application
import android.util.Log
import com.jalnenix.risk.RiskConfig
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.model.RiskResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 浪太儿风控集成门面。
 *
 * init 前先 setConsent(true)；所有调用失败均只告警，不影响业务。
 */
object JalnenixRisk {

    private const val TAG = "JalnenixRisk"

    // —— 本机应用信息 ——
    private const val APP_ID = "com.garnevo.cniu"
    private const val PUBLIC_KEY =
        "YOUR_RISK_PUBLIC_KEY"
    private val ENDPOINT = com.garnevo.cniu.BuildConfig.RISK_BASE_URL
    private const val ENV = "prod"

    /** SDK 内自动采集的超时。 */
    private const val RISK_TIMEOUT_MS = 1500L
    /** 协程侧总等待（略大于 SDK 超时，防极端情况卡住登录）。 */
    private const val COLLECT_TIMEOUT_MS = 2200L

    /**
     * Volatile so that isReady, which is read outside the synchronized init, sees the latest
     * value. It becomes true only after RiskSdk.init returns.
     */
    @Volatile private var inited = false

    /**
     * SDK 初始化。**幂等**：仅首次成功生效，可安全多次调用。
     *
     * @param oaid 可选；非空时在 init 前注入。
     */
    @Synchronized
    fun init(app: Application, oaid: String = "") {
        // Together with @Synchronized, this makes every call after a success return at once, while
        // a failed attempt leaves inited false so the next call runs the whole sequence again.
        if (inited) return
        try {
            // 必须最先调
            RiskSdk.setConsent(true)
            // 须在 init 前注入。非空才调，避免空串把缓存覆盖掉。
            if (oaid.isNotBlank()) RiskSdk.setOaid(oaid)
            val config = RiskConfig(
                APP_ID,
                PUBLIC_KEY,
                ENDPOINT,
                "1",
                ENV,
                true,
                RISK_TIMEOUT_MS,
                null,
            )
            RiskSdk.init(app, config)
            // Set before report("start") and prewarm, because report checks isReady, which
            // requires inited; set later, the start report would be dropped.
            inited = true

            // 打印到 logcat，确认 init 真正执行 + 指向
            Log.i(TAG, "风控SDK 初始化完成 endpoint=$ENDPOINT appId=$APP_ID")

            // 启动期上报一个 start 触点
            report("start")
            // 预热登录 bundle：登录动作触发时近乎零等待。
            prewarmLogin()
        } catch (t: Throwable) {
            // Any throw in the try block resets the flag, even one after the flag was set, so
            // isReady then reports false.
            inited = false
            // 风控 SDK 初始化失败绝不能影响业务，只静默告警
            Log.w(TAG, "风控SDK 初始化失败(忽略，不影响业务): ${t.message}")
        }
    }

    /** 风控 SDK 是否可用（init 成功且 SDK 已初始化）。 */
    val isReady: Boolean
        get() = if (!inited) false else try { RiskSdk.isInitialized() } catch (_: Throwable) { false }

    @Volatile private var cachedLoginBundle: String = ""
    @Volatile private var cachedLoginAt: Long = 0L

    /** 登录 bundle 缓存有效期。 */
    private const val LOGIN_CACHE_TTL_MS = 90_000L

    /** 取登录专用 bundle：命中有效期内的预热缓存则直接返回，否则现采集。 */
    suspend fun loginBundle(): String {
        val cached = cachedLoginBundle
        // Example: a bundle cached at t=0 is returned up to t=89_999 ms, and at 90_000 a fresh
        // collect runs. An empty cache, meaning prewarm has not finished or toJson failed, also
        // falls through. The fresh result is not written back to the cache.
        if (cached.isNotEmpty() && System.currentTimeMillis() - cachedLoginAt < LOGIN_CACHE_TTL_MS) {
            return cached
        }
        return bundle("login")
    }

    /**
     * 采集指定 scene 的风控 bundle JSON。
     * 挂起，最多等 [COLLECT_TIMEOUT_MS]。超时或失败返回 ""。
     * 永不抛异常。
     */
    suspend fun bundle(scene: String, userId: Long = 0): String {
        if (!isReady) return ""
        return try {
            // On timeout this yields null, which the elvis below turns into ""; the timeout
            // cancels the continuation, so a late callback finds it inactive and skips resume.
            withTimeoutOrNull(COLLECT_TIMEOUT_MS) {
                suspendCancellableCoroutine<String> { cont ->
                    try {
                        RiskSdk.collect(scene, userId, false) { result ->
                            if (cont.isActive) {
                                // 本地兜一层，绝不抛。
                                val json = runCatching {
                                    result.bundle.toJson()
                                }.getOrDefault("")
                                cont.resume(json)
                            }
                        }
                    } catch (_: Throwable) {
                        // Covers collect throwing synchronously before any callback, so the caller
                        // does not wait out the full timeout.
                        if (cont.isActive) cont.resume("")
                    }
                }
            } ?: ""
        } catch (t: Throwable) {
            Log.w(TAG, "采集风控令牌失败 scene=$scene: ${t.message}")
            ""
        }
    }

    /**
     * 采集并评估：挂起，最多等 [COLLECT_TIMEOUT_MS]。超时或失败返回 null。
     */
    suspend fun evaluate(scene: String, userId: Long = 0): RiskResult? {
        if (!isReady) return null
        return try {
            // No elvis is needed here, since null is already the failure result.
            withTimeoutOrNull(COLLECT_TIMEOUT_MS) {
                suspendCancellableCoroutine<RiskResult?> { cont ->
                    try {
                        RiskSdk.collectAndReport(scene, userId, false) { result ->
                            if (cont.isActive) cont.resume(result)
                        }
                    } catch (_: Throwable) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "环节风控采集失败 scene=$scene: ${t.message}")
            null
        }
    }

    /**
     * fire-and-forget 上报。
     */
    fun report(scene: String, userId: Long = 0) {
        if (!isReady) return
        try {
            // Returns without waiting for any result from the SDK.
            RiskSdk.report(scene, userId, false, null)
        } catch (t: Throwable) {
            Log.w(TAG, "风控上报失败 scene=$scene: ${t.message}")
        }
    }

    /**
     * 静默预热：异步触发一次 login 采集。
     * 结果缓存到本地，供 [loginBundle] 复用。
     */
    private fun prewarmLogin() {
        // A daemon thread does not keep the process alive, and init returns without waiting for
        // this collection.
        Thread {
            try {
                RiskSdk.collect("login", 0, false) { result ->
                    cachedLoginBundle = runCatching { result.bundle.toJson() }.getOrDefault("")
                    // The timestamp is recorded when the callback fires, so the 90-second lifetime
                    // counts from collection, not from init.
                    cachedLoginAt = System.currentTimeMillis()
                }
            } catch (_: Throwable) { /* ignore */ }
        }.apply { isDaemon = true; name = "lt-risk-prewarm" }.start()
    }
}
