/*
 * Client for the backend's form-POST API. Every request goes through call(), which runs on
 * Dispatchers.IO, posts the non-null params form-encoded with the app headers and the saved token,
 * and unwraps the {code,msg,data} envelope. obj() also requires data to be an object, and report()
 * turns any failure into a log line. keep() stores token and uid from login answers in the same
 * prefs that call() reads, so requests made before any login send an empty token.
 */
package com.garnevo.cniu.api

import android.content.Context
import android.util.Log
import com.garnevo.cniu.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 后端接口：POST 表单到 API_BASE_URL/saasnext/index.php?r=<route>（与 LocalHttpServer 的映射同一形式），
 * 带与其相同的客户端 header；应答 {"code","msg","data"}，code 200 为成功。
 * code 403 为服务端拒绝（领取资格/奖励被拦截）→ QxarBlockException(msg, data.state)；其他失败抛 IOException。
 * 登录态：SharedPreferences "qxar" 的 "token" / "uid"。网络都在 Dispatchers.IO 上。
 */
class ApiClient(context: Context) {

    /**
     * Taken from the application context so the client holds no Activity.
     */
    private val sp = context.applicationContext.getSharedPreferences("qxar", Context.MODE_PRIVATE)

    fun getToken(): String = sp.getString("token", "").orEmpty()
    fun getUid(): String = sp.getString("uid", "").orEmpty()

    // ---------- 登录：服务端按设备（或微信 code）建档/找回用户，返回 token + uid 并保存 ----------

    suspend fun deviceLogin(androidId: String, loginBundle: String): JSONObject =
        keep(obj("/api/qxar/auth/devicelogin", "android_id" to androidId, "login_bundle" to loginBundle))
            .also { if (it.optString("token").isEmpty()) throw IOException("登录失败：未返回 token") }

    /** 返回 data（wechat_openid / unionid / nickname / avatar / token / uid）；带 token 时一并保存。 */
    suspend fun wechatLogin(code: String, androidId: String, loginBundle: String): JSONObject? =
        keep(obj("/api/qxar/auth/wechatlogin", "code" to code, "android_id" to androidId, "login_bundle" to loginBundle))

    /**
     * Saves only when the answer has a non-empty token, storing uid alongside even if it is empty;
     * an answer without a token leaves the earlier login in place.
     */
    private fun keep(d: JSONObject): JSONObject {
        val token = d.optString("token")
        // apply writes to disk in the background but updates the in-memory prefs at once, so
        // getToken sees the new token immediately.
        if (token.isNotEmpty()) sp.edit().putString("token", token).putString("uid", d.optString("uid")).apply()
        return d
    }

    // ---------- 配置 ----------

    suspend fun configInit(): JSONObject = obj("/api/qxar/config/init")
    suspend fun sdkConfig(): JSONObject = obj("/api/qxar/ad/sdkconfig")
    suspend fun openOut(): OpenOut = OpenOut.parse(obj("/api/qxar/hongbao/openout"))

    // ---------- 上报（失败只记日志） ----------

    suspend fun updateLoginData(deviceId: String, bundle: String, env: JSONObject) =
        report("/api/qxar/user/logindata", "device_id" to deviceId, "login_bundle" to bundle, "env" to env)

    suspend fun reportAdError(event: String, adType: Int, placement: String, extra: JSONObject) =
        report("/api/qxar/ad/error", "event" to event, "ad_type" to adType, "placement" to placement, "extra" to extra)

    suspend fun reportSecondary(posCode: String, adType: String, ecpm: Double, placementId: String, reqId: String, networkId: String) =
        report("/api/qxar/ad/secondary", "pos_code" to posCode, "ad_type" to adType, "ecpm" to ecpm,
            "placement_id" to placementId, "req_id" to reqId, "network_id" to networkId)

    // ---------- 红包 / 金币 ----------

    /** 领取资格校验；被拒抛 QxarBlockException。 */
    suspend fun getView(scene: String, flags: List<String>) {
        // The data is discarded; only success or the thrown exception matters.
        call("/api/qxar/hongbao/getview", "scene" to scene, "flags" to flags.joinToString(","))
    }

    /** 结算奖励；同一 reqId 服务端只发一次（重试读回首次结果）；被拒抛 QxarBlockException。 */
    suspend fun reward(reqId: String, messageId: String, mediation: String, placementId: String, networkName: String, ecpm: Double): RewardResult {
        val d = obj("/api/qxar/hongbao/reward", "req_id" to reqId, "message_id" to messageId, "mediation" to mediation,
            "placement_id" to placementId, "network_name" to networkName, "ecpm" to ecpm)
        // The answer's "reqId" (not the sent "req_id") wins, falling back to the sent reqId;
        // missing amounts and counts read as 0.
        return RewardResult(d.optString("reqId", reqId), d.optDouble("coins", 0.0), d.optDouble("balance", 0.0),
            d.optInt("show_count", 0), d.optInt("total_count", 0))
    }

    suspend fun redCount(): RedCount =
        obj("/api/qxar/hongbao/redcount").let { RedCount(it.optInt("show_count", 0), it.optInt("total_count", 0)) }

    /** 金币余额文本（如 "12.34"），没有时为 null。 */
    suspend fun coins(): String? = obj("/api/qxar/user/coins").optString("balance").ifEmpty { null }

    // ---------- HTTP ----------

    private suspend fun report(route: String, vararg p: Pair<String, Any?>) {
        // Every failure, a 403 block included, is only logged; callers never see it.
        runCatching { call(route, *p) }.onFailure { Log.w(TAG, "$route 上报失败: ${it.message}") }
    }

    /**
     * Null data, an array or a plain value all become an IOException here.
     */
    private suspend fun obj(route: String, vararg p: Pair<String, Any?>): JSONObject =
        call(route, *p) as? JSONObject ?: throw IOException("$route: 应答无 data")

    private suspend fun call(route: String, vararg p: Pair<String, Any?>): Any? = withContext(Dispatchers.IO) {
        // trimEnd keeps a base URL that ends in '/' from doubling the slash; the route is encoded,
        // so "/api/x" is sent as "%2Fapi%2Fx".
        val url = BuildConfig.API_BASE_URL.trimEnd('/') + "/saasnext/index.php?r=" + URLEncoder.encode(route, "UTF-8")
        // Null values are dropped, and the others go through toString, so a Double 1.5 is sent as
        // "1.5" and a JSONObject as its JSON text; keys are not encoded.
        val body = p.filter { it.second != null }
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray()
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Connecting waits up to 10 s and reading up to 20 s.
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 20000; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("app-name", BuildConfig.APP_NAME)
            conn.setRequestProperty("app-version", BuildConfig.APP_VERSION)
            conn.setRequestProperty("platform", BuildConfig.PLATFORM)
            conn.setRequestProperty("token", getToken())
            conn.outputStream.use { it.write(body) }
            val status = conn.responseCode
            // Error statuses read the error stream, which may be null; that gives empty text,
            // which then fails JSON parsing below.
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // A body that is not a JSON object, such as an HTML error page, becomes an IOException
            // "route: HTTP status".
            val o = runCatching { JSONObject(text) }.getOrNull() ?: throw IOException("$route: HTTP $status")
            // Without a code field the HTTP status stands in, so an HTTP 403 whose body is JSON
            // still raises QxarBlockException.
            val code = o.optInt("code", status)
            val msg = o.optString("msg")
            when (code) {
                200 -> o.opt("data").takeIf { it != JSONObject.NULL }
                // The exception's state is data.state when present, otherwise the code itself,
                // 403.
                403 -> throw QxarBlockException(msg.ifEmpty { "未通过安全校验" }, o.optJSONObject("data")?.optInt("state", code) ?: code)
                else -> throw IOException("$route: $code $msg")
            }
        } finally {
            conn.disconnect()
        }
    }

    private companion object { const val TAG = "ApiClient" }
}
