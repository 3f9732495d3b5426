/*
 * Loads the ad SDK config from three places: a SharedPreferences cache, a background network
 * fetch, and a lock-guarded fetch that callers can wait on. Each stores the result in AdSdkConfig
 * and then pushes app ids and keys into the gromore, taku and sigmob gateways on the main thread.
 * warmFromCache only fills an empty config, and prefetch always overwrites it. launchWithConfig
 * runs ensure, waits a bounded time for the gateways, then runs a block on the main thread.
 * showReward and showInsert turn AdManager outcomes into Callback calls.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.wechat.WeChatLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * sdkConfig 预取与网关初始化。
 * 缓存命中 → 后台拉取最新 → ensure() 等待配置加载。
 */
object AdBootstrap {
    private const val TAG = "AdBootstrap"
    private const val PREFS = "qxar"
    private const val KEY_CONFIG = "ad_sdk_config"

    /**
     * SupervisorJob stops one failed launch from cancelling the others, and the IO dispatcher
     * suits the prefs and network work done here.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes ensure so that callers running at the same time start only one fetch at a time.
     */
    private val mutex = Mutex()

    /** 后台读 SharedPreferences 缓存灌入 AdSdkConfig（仅当尚无配置时） */
    fun warmFromCache(app: Application) {
        scope.launch {
            try {
                val raw = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_CONFIG, null) ?: return@launch
                val cfg = SdkConfig.parse(JSONObject(raw))
                // This check keeps older cached data from replacing a config that prefetch or
                // ensure has already applied.
                if (AdSdkConfig.current == null) {
                    AdSdkConfig.update(cfg)
                    Log.i(TAG, "sdkConfig 缓存命中 default=${cfg.defaultMediation} apps=${cfg.appIds.keys}")
                    configureGateways(app.applicationContext)
                }
            } catch (e: Exception) {
                Log.w(TAG, "sdkConfig 缓存读取失败: ${e.message}")
            }
        }
    }

    /** 后台拉取最新配置并缓存；appId/appKey/测试开关变化时重新配置网关 */
    fun prefetch(app: Application) {
        scope.launch {
            try {
                val data = ApiClient(app.applicationContext).sdkConfig()
                // A missing wechat object or appId becomes an empty string here.
                WeChatLogin.setAppId(data.optJSONObject("wechat")?.optString("appId").orEmpty())
                val cfg = SdkConfig.parse(data)
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CONFIG, data.toString()).apply()
                val prev = AdSdkConfig.current
                AdSdkConfig.update(cfg)
                // For example, a taku appId that changes from one value to another sets takuChg. A
                // change only to scenes updates AdSdkConfig but does not reconfigure the gateways.
                val takuChg   = prev?.appIds?.get("taku") != cfg.appIds["taku"] || prev?.appKeys?.get("taku") != cfg.appKeys["taku"] || prev?.takuTest != cfg.takuTest
                val sigmobChg = prev?.appIds?.get("sigmob") != cfg.appIds["sigmob"] || prev?.appKeys?.get("sigmob") != cfg.appKeys["sigmob"]
                if (prev == null || prev.appIds["gromore"] != cfg.appIds["gromore"] || prev.gromoreTest != cfg.gromoreTest || takuChg || sigmobChg) {
                    Log.i(TAG, "sdkConfig 网络刷新 apps=${cfg.appIds.keys} gmTest=${cfg.gromoreTest} takuTest=${cfg.takuTest}")
                    configureGateways(app.applicationContext)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "sdkConfig 预取失败: ${e.message}")
            }
        }
    }

    /** 加锁拉取；已有配置时直接返回，多次调用串行执行 */
    suspend fun ensure(ctx: Context) {
        // This is a fast path with no lock. The second check inside the lock catches a config that
        // was set while this call waited.
        if (AdSdkConfig.current != null) return
        mutex.withLock {
            if (AdSdkConfig.current != null) return
            try {
                val data = ApiClient(ctx.applicationContext).sdkConfig()
                val cfg = SdkConfig.parse(data)
                AdSdkConfig.update(cfg)
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CONFIG, data.toString()).apply()
                Log.i(TAG, "sdkConfig 已加载 default=${cfg.defaultMediation} scenes=${cfg.scenes.keys} apps=${cfg.appIds.keys} test=${cfg.gromoreTest}")
                configureGateways(ctx.applicationContext)
            } catch (e: Exception) {
                // On failure current stays null, so the next ensure tries again, and
                // launchWithConfig still goes on to run its block.
                Log.w(TAG, "sdkConfig 拉取失败，使用兜底广告: ${e.message}")
            }
        }
    }

    private suspend fun configureGateways(appContext: Context) {
        // Reads the global config, not a parameter, so the gateways get whatever config is current
        // when this runs.
        val cfg = AdSdkConfig.current ?: return
        withContext(Dispatchers.Main) {
            // A gateway with no appId is skipped, and a missing appKey is passed as an empty
            // string.
            cfg.appIds["gromore"]?.let { id ->
                (AdManager.raw("gromore") as? GroMoreAdGateway)?.configure(id, cfg.gromoreTest)
            }
            cfg.appIds["taku"]?.let { id ->
                (AdManager.raw("taku") as? TopOnAdGateway)?.configure(id, cfg.appKeys["taku"] ?: "", cfg.takuTest)
            }
            cfg.appIds["sigmob"]?.let { id ->
                (AdManager.raw("sigmob") as? SigmobAdGateway)?.configure(id, cfg.appKeys["sigmob"] ?: "")
            }
        }
    }

    /**
     * 确保配置已加载 → 最多等 3s 让 gateways 准备好 → 回主线程调 block。
     */
    fun launchWithConfig(ctx: Context, block: () -> Unit) {
        scope.launch {
            ensure(ctx)
            // Polls every 100 ms for at most 3 s, about 30 checks. On timeout the block still
            // runs.
            withTimeoutOrNull(3_000) {
                while (!AdManager.gatewaysReady()) {
                    delay(100)
                }
            }
            withContext(Dispatchers.Main) { block() }
        }
    }

    /** 桥接层广告结果回调：onReward 发奖，onFinish 收尾（未展示为 null），onGiveUp 无广告/失败。 */
    interface Callback {
        fun onReward(ad: AdResult)
        fun onFinish(ad: AdResult?)
        fun onGiveUp(msg: String)
    }

    /** 激励视频：按场景候选链播放，完成即发奖（rewarded = true）并收尾；链走完仍失败 → onGiveUp。 */
    fun showReward(activity: Activity, scene: String, cb: Callback) {
        AdManager.showReward(scene, null, null, { r ->
            val ad = r.copy(rewarded = true)
            cb.onReward(ad)
            cb.onFinish(ad)
        }) { e -> cb.onGiveUp(e) }
    }

    /** 插屏：展示后关闭记为看完（onReward + onFinish）；未展示即结束 → onFinish(null)；失败 → onGiveUp。 */
    fun showInsert(activity: Activity, scene: String, cb: Callback) {
        // The show callback sets this value and the close callback reads it, so a close without a
        // show gives onFinish(null) and no onReward.
        var shown: AdResult? = null
        AdManager.showInterstitial(scene, null, { r -> shown = r }, {
            val ad = shown?.copy(rewarded = true)
            ad?.let { cb.onReward(it) }
            cb.onFinish(ad)
        }) { e -> cb.onGiveUp(e) }
    }
}
