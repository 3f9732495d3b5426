/*
 * Holds the detector switches, hosts-check settings and scan interval that other code reads
 * through the getters, keeping them in memory as volatile fields. loadCached seeds them from
 * stored preferences, and refreshIfNeeded or fetch pulls new values on a single background thread.
 * A successful fetch goes through parseAndApply, which replaces the in-memory values and then
 * persists them via saveToPrefs. Readers never block, and they see either the defaults, the cached
 * values or the latest fetched values.
 */
package com.jalnenix.risk.core

import android.content.Context
import android.content.SharedPreferences
import com.jalnenix.risk.RiskConfig
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.net.HttpTransport
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程配置管理器。
 *
 *  - 异步从 GET /api/risk/config 拉取远程配置
 *  - 结果缓存到 SharedPreferences，离线时使用缓存
 *  - 每 30 分钟刷新一次（由外部调用 [refreshIfNeeded] 驱动）
 *  - [isDetectorEnabled] 供各探测器在执行前调用，返回是否应运行
 *  - [getScanIntervalSec] 返回服务端下发的扫描间隔
 */
object RemoteConfigManager {

    /**
     * saveToPrefs writes these keys to the PREFS_NAME file, and loadCached reads the same keys
     * from whatever SharedPreferences the caller passes in.
     */
    private const val PREFS_NAME = "lt_risk_remote_config"
    private const val KEY_DETECTORS = "detectors_json"
    private const val KEY_HOSTS = "hosts_json"
    private const val KEY_SCAN_INTERVAL = "scan_interval_sec"
    private const val KEY_FETCHED_AT = "fetched_at_ms"
    private const val DEFAULT_SCAN_INTERVAL_SEC = 60
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private const val REFRESH_INTERVAL_MS = 30 * 60 * 1000L  // 30 min

    private val counter = AtomicInteger(0)
    /**
     * With a single thread, fetches run one at a time in submit order, so parseAndApply calls
     * never overlap. Daemon threads do not keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lt-risk-rcfg-" + counter.incrementAndGet()).apply { isDaemon = true }
    }

    // 内存缓存
    @Volatile private var detectorFlags: Map<String, Boolean> = emptyMap()
    /**
     * These fields are written on the io thread and read from any thread. Each one is replaced as
     * a whole value, so a reader never sees a half-built map or list.
     */
    @Volatile private var scanIntervalSec: Int = DEFAULT_SCAN_INTERVAL_SEC

    // hosts 检测配置
    @Volatile private var hostsCheckEnabled: Boolean = true
    @Volatile private var hostsCheckDomains: List<String> = emptyList()
    /**
     * Zero means nothing has been fetched or cached yet, so the first refreshIfNeeded call always
     * fetches.
     */
    @Volatile private var lastFetchedAt: Long = 0L

    // 默认探测器开关
    private val DEFAULT_DETECTORS = mapOf(
        "emulator"      to true,
        "root"          to true,
        "hook"          to true,
        "debug"         to true,
        "repackage"     to true,
        "clone"         to true,
        "proxy_vpn"     to true,
        "ca_cert"       to true,
        "packet_app"    to true,
        "dns_hijack"    to true,
        "mock_location" to true,
        "env_collector" to true
    )

    // ---------------- public API ----------------

    /**
     * 检查指定探测器是否在远程配置中启用。
     * 未配置时默认启用。
     */
    fun isDetectorEnabled(name: String): Boolean = detectorFlags[name] ?: true

    /**
     * 是否启用 hosts 域名检测。
     */
    fun isHostsCheckEnabled(): Boolean = hostsCheckEnabled

    /**
     * 服务端下发的监控域名列表。
     */
    fun hostsCheckDomains(): List<String> = hostsCheckDomains

    /**
     * 当前服务端下发的扫描间隔（秒）。
     */
    fun getScanIntervalSec(): Int = scanIntervalSec

    /**
     * 检查是否到了刷新时机（30min），如果是则异步拉取。
     */
    fun refreshIfNeeded(cfg: RiskConfig) {
        val now = System.currentTimeMillis()
        // Example: with a fetch at t, a call at t + 1,000,000 ms returns here, while a call at t +
        // 1,800,000 ms fetches again.
        if (now - lastFetchedAt < REFRESH_INTERVAL_MS) return
        fetch(cfg)
    }

    /**
     * 从缓存加载上次拉取的配置。
     */
    fun loadCached(prefs: SharedPreferences?) {
        // A null prefs leaves all in-memory values unchanged.
        if (prefs == null) return
        lastFetchedAt = prefs.getLong(KEY_FETCHED_AT, 0L)
        val json = prefs.getString(KEY_DETECTORS, null)
        // Malformed JSON yields an empty map, and with an empty map isDetectorEnabled reports
        // every detector as enabled.
        if (json != null) detectorFlags = parseDetectorFlags(json)
        val hj = prefs.getString(KEY_HOSTS, null)
        if (hj != null) {
            // If the stored hosts JSON is malformed, the previous hosts settings are kept.
            try { applyHostsJson(hj) } catch (_: Exception) {}
        }
        scanIntervalSec = prefs.getInt(KEY_SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL_SEC)
    }

    /**
     * 异步拉取远程配置。
     * 只在 endpoint 合规时执行。
     */
    fun fetch(cfg: RiskConfig) {
        // For an invalid endpoint, nothing is scheduled and no state changes.
        if (!RiskConfig.validateEndpoint(cfg.endpoint)) return
        val encodedAppId = URLEncoder.encode(cfg.appId, "UTF-8")
        val url = cfg.apiUrl("/api/risk/config", "app_id=$encodedAppId")
        io.execute {
            // Example: a configured timeout of 1500 ms becomes 3000, while 5000 stays 5000.
            val resp = doGet(url, cfg.timeoutMs.coerceAtLeast(3000L))
            // A failed or blank response leaves every value, including lastFetchedAt, unchanged.
            if (resp.ok && !resp.body.isNullOrBlank()) {
                parseAndApply(resp.body)
            }
        }
    }

    // ---------------- private ----------------

    private fun doGet(url: String, timeoutMs: Long): HttpTransport.Response =
        HttpTransport.request("GET", url, null, timeoutMs)

    private fun parseAndApply(body: String) {
        try {
            val root = JSONObject(body)
            // 响应格式: {"data":{...}} 或直接 {...}
            val data = root.optJSONObject("data") ?: root
            // Without a detectors object, nothing is applied or saved, and lastFetchedAt stays
            // old, so the next refreshIfNeeded call fetches again.
            val detectors = data.optJSONObject("detectors") ?: return
            val map = HashMap<String, Boolean>()
            val keys = detectors.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A value that is neither a boolean nor a true/false string counts as enabled.
                map[k] = detectors.optBoolean(k, true)
            }
            detectorFlags = map
            // If hosts_check is absent, the previous hosts settings are kept.
            data.optJSONObject("hosts_check")?.let { hc ->
                hostsCheckEnabled = hc.optBoolean("enabled", true)
                val arr = hc.optJSONArray("domains")
                val list = ArrayList<String>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries are trimmed, and any that end up empty are dropped.
                        val s = arr.optString(i, "").trim()
                        if (s.isNotEmpty()) list.add(s)
                    }
                }
                hostsCheckDomains = list
            }
            // If the key is absent, the current interval is kept. If it is present but not a
            // number, optInt gives 60.
            if (data.has("scan_interval_sec")) {
                scanIntervalSec = data.optInt("scan_interval_sec", DEFAULT_SCAN_INTERVAL_SEC)
            }
            lastFetchedAt = System.currentTimeMillis()
            // Saves the new detector map together with the current hosts and interval fields.
            saveToPrefs(map)
        } catch (_: Exception) {
        }
    }

    /**
     * Throws on malformed JSON. loadCached catches this.
     */
    private fun applyHostsJson(json: String) {
        val hc = JSONObject(json)
        hostsCheckEnabled = hc.optBoolean("enabled", true)
        val arr = hc.optJSONArray("domains")
        val list = ArrayList<String>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "").trim()
                if (s.isNotEmpty()) list.add(s)
            }
        }
        hostsCheckDomains = list
    }

    /**
     * The fallback string matches the defaults that applyHostsJson uses for missing fields.
     */
    private fun hostsJson(): String {
        return try {
            JSONObject()
                .put("enabled", hostsCheckEnabled)
                .put("domains", JSONArray(hostsCheckDomains))
                .toString()
        } catch (e: Exception) {
            "{\"enabled\":true,\"domains\":[]}"
        }
    }

    private fun parseDetectorFlags(json: String): Map<String, Boolean> {
        return try {
            val obj = JSONObject(json)
            val map = HashMap<String, Boolean>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = obj.optBoolean(k, true)
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveToPrefs(flags: Map<String, Boolean>) {
        try {
            // Any exception here is swallowed, so the in-memory values stay applied even if
            // nothing is persisted. apply() writes to disk asynchronously.
            val prefs = RiskSdk.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_DETECTORS, JSONObject(flags).toString())
                .putString(KEY_HOSTS, hostsJson())
                .putInt(KEY_SCAN_INTERVAL, scanIntervalSec)
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {
        }
    }
}
