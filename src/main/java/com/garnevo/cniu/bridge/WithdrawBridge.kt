/*
 * Lets a withdraw web page get a user identity and forward calls through JavaScript-callable
 * methods on a WebView. getAppOpenid tries WeChat authorization first, and a returned code goes to
 * exchangeCode, which calls ApiClient.wechatLogin on a main-thread coroutine scope. A missing
 * configuration, a blank code, a failed request or a blank openid each drop to
 * callbackStableDeviceOpenid. Both paths end in fireCallback, which hands a JSON profile to
 * window.getAppOpenidcallback. The other bridge methods evaluate matching page scripts inside
 * try/catch, so script errors stay in the page.
 */
package com.garnevo.cniu.bridge

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.wechat.WeChatLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 提现页的 JS 桥：提供页面调用的 window.android.xxx 接口。
 *
 * 微信登录：getAppOpenid() 先尝试真实微信授权（WeChatLogin），
 * 成功 -> ApiClient.wechatLogin() 拿真实 openid/unionid；
 * 失败或微信未配置 -> 回落到稳定设备标识。
 */
class WithdrawBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    /**
     * SupervisorJob stops one failed login coroutine from cancelling the scope for later ones, and
     * Dispatchers.Main lets the results touch the UI directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * JavascriptInterface methods are called off the UI thread, but evaluateJavascript must run on
     * it, so every script goes through runOnUiThread.
     */
    private fun eval(js: String) {
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    @JavascriptInterface
    fun getDeviceInfo() { eval("try{window.android&&window.android.getDeviceInfo();}catch(e){}") }

    @JavascriptInterface
    fun getAppOpenid() {
        // Without configuration no authorization screen is shown, but the page still receives a
        // callback with the device-based profile.
        if (!WeChatLogin.configured()) {
            // 未配置 AppID：沿用设备稳定标识，不发用户交互请求
            Log.i(TAG, "微信 AppID 未配置，沿用设备稳定标识（与旧版行为一致）")
            callbackStableDeviceOpenid()
            return
        }
        activity.runOnUiThread {
            // When started is false, this method only logs a warning.
            val started = WeChatLogin.requestAuth(activity) { r ->
                val code = r.code
                // A null or blank code counts as failure, and errMsg is shown if present.
                if (code.isNullOrBlank()) {
                    Log.w(TAG, "微信授权未成功 errCode=" + r.errCode + " msg=" + r.errMsg)
                    toast(r.errMsg ?: "微信授权未成功")
                    callbackStableDeviceOpenid()
                } else {
                    exchangeCode(code)
                }
            }
            if (!started) Log.w(TAG, "微信授权未能调起，已回落设备标识")
        }
    }

    private fun exchangeCode(code: String) {
        scope.launch(Dispatchers.Main) {
            // Any exception from the request is logged and turned into null, so it takes the same
            // fallback as a null response.
            val data = try {
                ApiClient(activity).wechatLogin(code, androidId(), JalnenixRisk.loginBundle())
            } catch (e: Exception) { Log.e(TAG, "微信登录请求异常: ${e.message}"); null }
            if (data == null) {
                toast("微信登录失败，请稍后再试")
                callbackStableDeviceOpenid()
                return@launch
            }
            val openid = data.optString("wechat_openid")
            // optString returns an empty string for a missing key, so an absent openid is caught
            // here too.
            if (openid.isBlank()) {
                Log.e(TAG, "服务端未返回 openid：微信凭证未配或不为同一对")
                toast("微信登录暂未开通，请先用其他方式进入")
                callbackStableDeviceOpenid()
                return@launch
            }
            fireCallback(JSONObject().apply {
                put("openid", openid)
                put("unionid", data.optString("unionid", ""))
                put("nickname", data.optString("nickname", "微信用户"))
                put("headimgurl", data.optString("avatar", ""))
                // These fixed values keep the same field set as the fallback profile.
                put("sex", 0); put("country", ""); put("province", ""); put("city", "")
            })
        }
    }

    private fun callbackStableDeviceOpenid() {
        try {
            val aid = androidId()
            val info = JSONObject().apply {
                // For example, an ANDROID_ID of "abc" gives the openid "qxar_abc", with an empty
                // unionid.
                put("openid", "qxar_$aid"); put("unionid", "")
                put("nickname", "微信用户"); put("headimgurl", "")
                put("sex", 0); put("country", ""); put("province", ""); put("city", "")
            }
            Log.i(TAG, "getAppOpenid -> 回落设备标识 openid=qxar_" + aid)
            activity.runOnUiThread { fireCallback(info) }
        } catch (e: Exception) { Log.e(TAG, "getAppOpenid fail: ${e.message}") }
    }

    private fun fireCallback(info: JSONObject) {
        // The JSON text is quoted once more, so the page callback receives a string, not an
        // object, and must parse it.
        val quoted = JSONObject.quote(info.toString())
        eval("try{window.getAppOpenidcallback && window.getAppOpenidcallback($quoted);}catch(e){console&&console.error('getAppOpenidcallback',e);}")
    }

    private fun toast(msg: String) =
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Falls back to "dev" plus the build serial when ANDROID_ID is null.
     */
    private fun androidId(): String =
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "dev${Build.SERIAL}"

    @JavascriptInterface
    fun getDevicePos() {
        eval("try{window.android&&window.android.getDevicePos();}catch(e){}")
    }

    @JavascriptInterface
    fun openUrl(url: String?) {
        // 转交页面的 window.android.openUrl
        val u = JSONObject.quote(url ?: "")
        eval("try{window.android&&window.android.openUrl($u);}catch(e){}")
    }

    @JavascriptInterface
    fun show_draw_Ad() {
        // 转交页面的 window.android.show_draw_Ad_all
        eval("try{window.android&&window.android.show_draw_Ad_all();}catch(e){}")
    }

    @JavascriptInterface
    fun showad(userId: String?, extra: String?) {
        // 转交页面的 window.android.showad
        val a = JSONObject.quote(userId ?: "")
        val b = JSONObject.quote(extra ?: "")
        eval("try{window.android&&window.android.showad($a,$b);}catch(e){}")
    }

    @JavascriptInterface
    fun getHsParams(): String = "{}"  // 返回空 JSON 对象

    companion object { private const val TAG = "WithdrawBridge" }
}
