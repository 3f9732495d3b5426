/*
 * Exposes native functions to the page in a WebView so its scripts can read configuration, start
 * reward and interstitial ads, query risk flags and device data, open the hongbao screen and close
 * the host Activity. Asynchronous methods take a page-chosen token, and every result, success or
 * failure, is routed through callback, which posts a script invoking the function the page
 * registered under that token. The page must therefore register window.__qxarCb[token] before
 * calling, or the reply is dropped.
 */
package com.garnevo.cniu.bridge

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.GroMoreAdGateway
import com.garnevo.cniu.hongbao.HongbaoActivity
import com.garnevo.cniu.risk.RiskDetector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * JSBridge 的 Native 侧实现。
 *
 * 调用方向说明：
 *  - 同步调用（直接返回值）：apiBase
 *  - 异步调用：网页传入 token，Native 完成后用 evaluateJavascript
 *    回调网页里预注册的 `window.__qxarCb[token]`
 */
class QxarJsBridge(private val webView: WebView) {

    // ---------- 同步调用（直接返回值）----------

    /** Native 提供的 API 基址 */
    @JavascriptInterface
    fun apiBase(): String {
        return BuildConfig.API_BASE_URL
    }

    // ---------- 异步调用（回调）----------

    /**
     * 调起 Native 激励广告。网页传入本次回调 token + 场景 / 聚合 / 广告位，广告结果经回调返回。
     */
    @JavascriptInterface
    fun showRewardAd(token: String, scene: String, mediation: String, placementId: String) {
        // Success and failure both reply to the same token, distinguished by code 200 or 500 and
        // the completed flag.
        AdManager.showReward(
            scene,
            mediation,
            placementId,
            { result ->
                val json = JSONObject()
                    .put("code", 200)
                    .put("completed", true)
                    .put("reqId", result.reqId)
                    .put("networkName", result.networkName)
                    .put("ecpm", result.ecpm)
                    .put("mediation", result.mediation)
                    .put("placementId", result.placementId)
                callback(token, json)
            },
            { reason ->
                val json = JSONObject()
                    .put("code", 500)
                    .put("completed", false)
                    .put("reason", reason)
                callback(token, json)
            }
        )
    }

    /** 下发远程配置：gromore 启用时用其 appId 配置 GroMore 网关 */
    @JavascriptInterface
    fun updateSdkConfig(json: String) {
        try {
            // A payload without "mediations" returns quietly; malformed JSON throws and is
            // swallowed by the catch below.
            val mediations = JSONObject(json).optJSONObject("mediations") ?: return
            val gm = mediations.optJSONObject("gromore")
            // Enabled defaults to false, so a gromore block lacking the flag is ignored; the as?
            // cast skips configuration when the registered gateway is absent or of another type.
            if (gm != null && gm.optBoolean("enabled", false)) {
                (AdManager.raw("gromore") as? GroMoreAdGateway)
                    ?.configure(gm.optString("appId"))
            }
        } catch (e: Exception) {
            // 配置解析失败时忽略
        }
    }

    /** 调起 Native 插屏广告，关闭或失败时回调网页。 */
    @JavascriptInterface
    fun showInterstitial(token: String, scene: String) {
        AdManager.showInterstitial(
            scene,
            null,
            { },
            {
                // The success reply carries only code 200, with no ad details.
                val json = JSONObject().put("code", 200)
                callback(token, json)
            },
            { reason ->
                val json = JSONObject()
                    .put("code", 500)
                    .put("reason", reason)
                callback(token, json)
            }
        )
    }

    /**
     * 返回风险检测器给出的标记列表。经 evaluateJavascript 回调返回。
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getRiskFlags(token: String) {
        // Flags are copied into the array in the order RiskDetector returns them.
        val flags = RiskDetector.flags(webView.context.applicationContext)
        val arr = JSONArray()
        flags.forEach { arr.put(it) }
        val json = JSONObject().put("flags", arr)
        callback(token, json)
    }

    /**
     * 返回设备信息。经 evaluateJavascript 回调返回。
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getDeviceInfo(token: String) {
        // sdkInt is sent as a number, while model, system and appVersion are strings.
        val json = JSONObject()
            .put("model", Build.MODEL)
            .put("system", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("appVersion", BuildConfig.APP_VERSION)
        callback(token, json)
    }

    /**
     * Fires without a token, so the page gets no reply.
     */
    @JavascriptInterface
    fun openNativeHongbao() {
        webView.context.startActivity(Intent(webView.context, HongbaoActivity::class.java))
    }

    /** 关闭承载 WebView 的 Activity */
    @JavascriptInterface
    fun closeWebView() {
        // Posted to the WebView's thread because bridge methods are called off the main thread; if
        // the context is not an Activity, nothing happens.
        webView.post {
            (webView.context as? Activity)?.finish()
        }
    }

    // ---------- 内部工具 ----------

    /**
     * 网页 JS 侧通过 `window.__qxarCb[token]` 注册回调；Native 完成后经 evaluateJavascript 触发。
     * 因 evaluateJavascript 需在主线程执行，使用 post 切回主线程。
     */
    private fun callback(token: String, json: JSONObject) {
        // quote turns each value into a JS string literal, so token "a" yields
        // window.__qxarCb["a"]("{\"code\":200}"); the page receives JSON text, not an object, and
        // the && guards skip the call when the registry or entry is missing.
        val js = "window.__qxarCb && window.__qxarCb[${JSONObject.quote(token)}] && " +
                "window.__qxarCb[${JSONObject.quote(token)}](${JSONObject.quote(json.toString())});"
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
