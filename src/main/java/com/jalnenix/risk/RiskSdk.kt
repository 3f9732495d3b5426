/*
 * Acts as the single entry point for hosts. Consent is declared first; init then stores the
 * application context and config, loads the native library and the cached remote config, and only
 * when consent is already set does it start a warm-up collection, periodic detection and a remote
 * config fetch. Because consent is checked only inside init, granting it later starts nothing
 * until init runs again. The collect, report and collectAndReport methods all need a prior init,
 * and each passes the stored config and the current OAID to RiskEngine.evaluate.
 */
package com.jalnenix.risk

import android.content.Context
import android.util.Log
import com.jalnenix.risk.core.NativeGuard
import com.jalnenix.risk.core.RemoteConfigManager
import com.jalnenix.risk.core.RiskEngine
import com.jalnenix.risk.id.DeviceIdProvider
import com.jalnenix.risk.model.RiskResult
import java.io.UnsupportedEncodingException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 风控 SDK 入口。
 *
 * **隐私保护**：未经用户同意，不得调用 [init]（SDK 不主动弹窗，由宿主在隐私协议交互中统一决策）。
 */
object RiskSdk {
    const val SDK_VERSION = "1.0.0"

    lateinit var appContext: Context
        private set

    /**
     * Stays null until init runs; isInitialized and requireConfig both depend on it.
     */
    @Volatile private var cfg: RiskConfig? = null
    @Volatile private var consent = false
    /**
     * setOaid ignores blank input, so once a value is set it cannot be cleared.
     */
    @Volatile private var oaidOverride: String = ""

    /** 预热线程：init 时在后台提前采集一次设备信息。 */
    private val warmPool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lt-risk-warm").apply { isDaemon = true }
    }

    /** 由宿主声明是否已获得用户同意（默认 false）。初始化前调用一次即可。 */
    fun setConsent(granted: Boolean) { consent = granted }

    /** 宿主是否已声明获得用户同意。 */
    val consentGiven: Boolean get() = consent

    /**
     * 初始化。调用方需确保已取得合规同意。
     * 当 collectOnStart 为 true 且已同意时，init 会在后台异步采集一次（warm-up）。
     */
    @Throws(UnsupportedEncodingException::class)
    fun init(context: Context, config: RiskConfig) {
        // init continues without consent and only logs this warning; the collection steps below
        // are gated separately.
        if (!consent) {
            Log.w(TAG, "RiskSdk.init() called without consent. Call setConsent(true) first. Data collectors will remain disabled until consent is granted.")
        }
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held.
        appContext = context.applicationContext
        cfg = config
        NativeGuard.ensureLoaded()            // 加载 native 库
        // 立即加载远程配置缓存
        val prefs = context.getSharedPreferences("lt_risk_remote_config", Context.MODE_PRIVATE)
        RemoteConfigManager.loadCached(prefs)

        // The warm-up needs both the config flag and consent.
        if (config.collectOnStart && consent) {
            warmPool.execute {
                try {
                    // Reads oaidOverride when the task runs, so an OAID set shortly after init can
                    // still be used; any failure is swallowed so the warm-up never throws out of
                    // the pool thread.
                    DeviceIdProvider.collect(appContext, oaidOverride)
                } catch (t: Throwable) { /* ignore */ }
            }
        }

        // 已同意时注册周期检测
        if (consent) {
            RiskEngine.startPeriodicDetection(config)
            // 拉取远程配置
            RemoteConfigManager.fetch(config)
        }
    }

    /** 由宿主在获取 OAID 后调用，空白值会被忽略。可选（不传则不用 OAID）。 */
    fun setOaid(oaid: String?) { if (!oaid.isNullOrBlank()) oaidOverride = oaid.trim() }

    fun isInitialized(): Boolean = cfg != null

    /**
     * Any call made before init fails here with IllegalStateException.
     */
    fun requireConfig(): RiskConfig = cfg
        ?: throw IllegalStateException("RiskSdk 未初始化，请先在同意隐私政策后调用 RiskSdk.init")

    /**
     * **一站式采集**：回调返回 [RiskResult]。
     *
     * @param scene 业务场景标识，如 "payment"、"login"
     * @param userId 当前用户 ID，无登录态传 0
     * @param deep 是否执行深度采集
     * @param callback 结果回调
     */
    @JvmOverloads
    fun collect(scene: String, userId: Long = 0L, deep: Boolean = false,
                callback: (RiskResult) -> Unit) {
        RiskEngine.evaluate(requireConfig(), scene, userId, oaidOverride, deep = deep, callback = callback)
    }

    /**
     * 采集并上报到风控服务端。
     */
    @JvmOverloads
    fun report(scene: String, userId: Long = 0L, deep: Boolean = false,
               callback: ((ok: Boolean) -> Unit)? = null) {
        // Reads the config once, so evaluation and report use the same instance.
        val c = requireConfig()
        RiskEngine.evaluate(c, scene, userId, oaidOverride, deep = deep) { result ->
            RiskEngine.report(c, result) { _, ok -> callback?.invoke(ok) }
        }
    }

    /** collect + report 一步走完。 */
    @JvmOverloads
    fun collectAndReport(
        scene: String, userId: Long = 0L, deep: Boolean = false,
        callback: (RiskResult) -> Unit
    ) {
        val c = requireConfig()
        RiskEngine.evaluate(c, scene, userId, oaidOverride, deep = deep) { result ->
            RiskEngine.report(c, result) { _, _ -> }  // 忽略上报结果
            // Runs right after report is started, without waiting for its outcome.
            callback(result)
        }
    }

    /**
     * 返回 native 端反调试命中位图。
     */
    fun nativeGuardBits(): Int = NativeGuard.antiDebugBits()

    /**
     * 使用 native 端 buildKey(salt) 取回密钥。
     */
    fun nativeKey(salt: String): String = NativeGuard.buildKey(salt)

    private const val TAG = "RiskSdk"
}
