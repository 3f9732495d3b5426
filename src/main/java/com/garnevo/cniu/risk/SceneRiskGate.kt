/*
 * Gates named app scenes by combining a remote risk verdict, a per-scene action (log, block or
 * ban) and a device-wide ban stored in SharedPreferences. attach or init must run first: until
 * prefs is set, check allows everything and preCheck does nothing. applySceneConfig replaces the
 * action and ban-length maps as whole copies, read through volatile fields. check consults the
 * stored ban first, then JalnenixRisk.evaluate; only a "reject" verdict matters, and the scene's
 * action decides whether it is only logged, blocked, or blocked with a new ban. Any exception lets
 * the scene through.
 */
package com.garnevo.cniu.risk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 多环节风控拦截框架：对接 jalnenix-risk，各环节处置方式可由后台 scene_config 下发。
 * check(scene) → Decision(allowed, action, reason)：调用方按 allowed 决定后续流程。
 */
object SceneRiskGate {
    private const val TAG = "SceneRiskGate"
    private const val PREFS = "qxar_scene_risk"
    private const val KEY_BAN_UNTIL = "ban_until"

    data class Decision(val allowed: Boolean, val action: String, val reason: String)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefs: SharedPreferences? = null

    /**
     * Both maps are only swapped as a whole, never mutated, so readers see either the old or the
     * new map.
     */
    @Volatile private var actionOf: Map<String, String> = defaultsAction()
    @Volatile private var banSecOf: Map<String, Int> = defaultsBan()

    /** 后台下发的 heartbeat_min，限定在 0..720。 */
    @Volatile var heartbeatMin: Int = 2
        private set

    fun init(ctx: Context) {
        if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 应用远端下发的 scene_config。 */
    fun applySceneConfig(json: JSONObject?) {
        if (json == null) return
        // Changed only when the key is present; 1000 becomes 720, -5 becomes 0.
        if (json.has("heartbeat_min")) heartbeatMin = json.optInt("heartbeat_min", 2).coerceIn(0, 720)
        // Copies keep the previous values for scenes the config omits.
        val actions = HashMap(actionOf)
        val bans = HashMap(banSecOf)
        listOf("login", "ad_before", "reward", "withdraw", "heartbeat").forEach { sc ->
            val o = json.optJSONObject(sc) ?: return@forEach
            val a = o.optString("action", "")
            // An unknown action string is ignored and the scene keeps its prior action.
            if (a in setOf("log", "block", "ban")) actions[sc] = a
            // Negative values become 0; setBan later raises 0 to one second.
            if (o.has("ban_sec")) bans[sc] = o.optInt("ban_sec", 0).coerceAtLeast(0)
        }
        actionOf = actions
        banSecOf = bans
        Log.i(TAG, "环节风控处置方式已按后台更新 heartbeat_min=$heartbeatMin actions=$actions")
    }

    /**
     * Scenes absent from the maps default to log with no ban.
     */
    fun actionFor(scene: String) = actionOf[scene] ?: "log"
    fun banSecFor(scene: String) = banSecOf[scene] ?: 0

    fun isBanned(): Boolean {
        val p = prefs ?: return false
        // The ban is stored as absolute epoch milliseconds; the default 0 means not banned.
        return System.currentTimeMillis() < p.getLong(KEY_BAN_UNTIL, 0L)
    }
    fun banUntil() = prefs?.getLong(KEY_BAN_UNTIL, 0L) ?: 0L

    fun banRemainText(): String {
        if (!isBanned()) return ""
        // Rounds up to whole minutes: 90,001 ms left gives (90001+59999)/60000 = 2 minutes; 61
        // minutes shows as (61+59)/60 = 2 hours.
        val left = ((banUntil() - System.currentTimeMillis() + 59999) / 60000).coerceAtLeast(0)
        return if (left >= 60) "${(left + 59) / 60}小时" else "${left}分钟"
    }

    /** 后台异步预检，不阻塞调用方；处置方式为 ban 且被拒时会写入封禁。 */
    fun preCheck(scene: String, uid: Long = currentUid()) {
        if (prefs == null) return
        // The Decision is discarded; the only lasting effect is a ban written by check.
        scope.launch {
            try {
                check(scene, uid)
            } catch (e: Exception) {
                Log.w(TAG, "preCheck 异常 scene=$scene", e)
            }
        }
    }

    suspend fun check(scene: String, uid: Long = currentUid()): Decision {
        if (prefs == null) return Decision(true, "log", "")
        return try {
            // An active ban returns before evaluate is called.
            if (isBanned()) return Decision(false, "ban", "设备风控封禁中")
            // evaluate 失败/无法判定一律放行
            val action = actionFor(scene)
            val r = JalnenixRisk.evaluate(scene, uid)
            if (r != null && r.action == "reject") {
                // An empty reason falls back to the comma-joined labels.
                val reason = r.reason.ifEmpty { r.labels.joinToString(",") }
                // "ban" writes a new ban before refusing; "log" or any other action allows the
                // scene but keeps the reason. A null or non-reject result allows with the
                // configured action and an empty reason.
                when (action) {
                    "ban" -> { setBan(banSecFor(scene)) ; Decision(false, "ban", reason) }
                    "block" -> Decision(false, "block", reason)
                    else -> Decision(true, "log", reason)
                }
            } else Decision(true, action, "")
        } catch (e: Exception) {
            Log.e(TAG, "环节风控检查异常 scene=$scene，放行", e)
            Decision(true, "log", "")
        }
    }

    private fun setBan(sec: Int) {
        // With defaults, a rejected heartbeat sets until = now + 300,000 ms; each call overwrites
        // any earlier end time, even a later one. prefs is non-null here because check returns
        // early when it is null.
        val until = System.currentTimeMillis() + sec.coerceAtLeast(1) * 1000L
        prefs!!.edit().putLong(KEY_BAN_UNTIL, until).apply()
        Log.w(TAG, "环节风控封禁 ${sec}s")
    }

    private fun currentUid(): Long = try {
        // A missing or non-numeric uid, or no attached context, yields 0.
        ctx()?.getSharedPreferences("qxar", Context.MODE_PRIVATE)?.getString("uid", "0")?.toLongOrNull() ?: 0L
    } catch (_: Exception) { 0L }

    @Volatile private var appCtx: Context? = null
    /**
     * Only attach supplies the context used by currentUid; init alone leaves the uid at 0.
     */
    fun attach(ctx: Context) { appCtx = ctx.applicationContext; init(ctx) }
    private fun ctx(): Context? = appCtx

    // 默认处置方式，可被后台 scene_config 覆盖（log 不拦截）
    private fun defaultsAction() = mapOf(
        "login" to "log", "ad_before" to "log",
        "reward" to "log", "withdraw" to "log", "heartbeat" to "ban"
    )
    /**
     * Heartbeat is the only scene that bans by default, for 300 seconds.
     */
    private fun defaultsBan() = mapOf(
        "login" to 0, "ad_before" to 0,
        "reward" to 0, "withdraw" to 0, "heartbeat" to 300
    )
}
