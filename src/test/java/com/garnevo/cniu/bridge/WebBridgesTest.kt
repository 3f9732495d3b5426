/*
 * Drives the two JavaScript interfaces on MainActivity's WebView the way page script would, then
 * reads back what the native side sent into the page. setUp opens MainActivity, takes the
 * RecordingWebView shadow installed by @Config, and pulls the "withdraw" and "QxarBridge" objects
 * registered on it. Each test calls a bridge method inside page {…}, then lets the main looper run
 * with idleUntil or idle before checking the recorded arguments. QxarBridge answers are keyed by
 * the token the page passed, so answers(token) parses each JSON argument recorded for
 * window.__qxarCb[token].
 */
package com.garnevo.cniu.bridge

import android.app.Application
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.R
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.GroMoreAdGateway
import com.garnevo.cniu.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

/** The `withdraw` and `QxarBridge` bridges, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebBridgesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var web: RecordingWebView
    private lateinit var withdraw: WithdrawBridge
    private lateinit var qxar: QxarJsBridge

    /** What the page's window.__qxarCb[token] received. */
    private fun answers(token: String) = web.args("__qxarCb[\"$token\"]").map(::JSONObject)
    /**
     * Runs the tasks already queued on the activity's main looper, which is where the bridges post
     * their work.
     */
    private fun idle() = shadowOf(activity.mainLooper).idle()

    @Before fun setUp() {
        activity = openMain("dev-bridge-web")
        // The cast to RecordingWebView works only because @Config installs that shadow; its
        // args(...) is what every assertion here reads.
        web = Shadow.extract(activity.findViewById<WebView>(R.id.webView))
        // Each cast throws ClassCastException if that interface name is bound to a different type,
        // so a mismatch fails in setUp rather than in a test.
        withdraw = web.getJavascriptInterface("withdraw") as WithdrawBridge
        qxar = web.getJavascriptInterface("QxarBridge") as QxarJsBridge
    }

    /** withdraw.getAppOpenid on a device without WeChat: the auth attempt fails and the page gets the device openid. */
    @Test fun withdrawOpenidWithoutWeChatFallsBackToDevice() {
        page { withdraw.getAppOpenid() }
        idleUntil { web.args("getAppOpenidcallback").isNotEmpty() }
        // single() also asserts the callback ran exactly once.
        val o = JSONObject(web.args("getAppOpenidcallback").single())
        assertEquals(listOf("qxar_a1b2c3d4", "", "微信用户"),
            listOf(o.getString("openid"), o.getString("unionid"), o.getString("nickname")))
        // The toast is the user-visible trace of the failed auth attempt that led to the fallback.
        assertEquals("本机未安装微信", ShadowToast.getTextOfLatestToast())
    }

    /** showRewardAd: the reward chain completes and window.__qxarCb[token] gets code 200 with the AdResult. */
    @Test fun qxarRewardAnswers200WithAdResult() {
        // Mediation and placement are passed empty, yet the answer names taku and b66f0c1d7a1001,
        // so both are resolved by the app rather than taken from the call.
        page { qxar.showRewardAd("t1", "daka", "", "") }
        idleUntil { answers("t1").isNotEmpty() }
        val a = answers("t1").single()
        assertEquals(listOf(200, true, "taku", "b66f0c1d7a1001", "standin", 100.0),
            listOf(a.getInt("code"), a.getBoolean("completed"), a.getString("mediation"), a.getString("placementId"),
                a.getString("networkName"), a.getDouble("ecpm")))
        // The request id changes on each run, so only its presence is checked.
        assertTrue(a.getString("reqId").isNotEmpty())
    }

    /** A reward that cannot play (explicit placement without fill) answers the same token with 500, once. */
    @Test fun qxarFailingRewardAnswers500() {
        page { qxar.showRewardAd("t2", "daka", "taku", "nofill_qx") }
        idleUntil { answers("t2").isNotEmpty() }
        // The extra idle lets any second, late answer land, so single() below proves the token was
        // answered once.
        idle()
        val a = answers("t2").single()
        assertEquals(500, a.getInt("code"))
        assertFalse(a.getBoolean("completed"))
        assertTrue(a.getString("reason").isNotEmpty())
    }

    /** updateSdkConfig configures the GroMore gateway only for an enabled gromore under "mediations". */
    @Test fun qxarUpdateSdkConfigConfiguresGroMore() {
        // The test watches this gateway's available flag after registering it with AdManager.
        val gm = GroMoreAdGateway(app).also { AdManager.register(it) }
        page {
            // None of these four must configure GroMore: no "enabled", enabled false, enabled true
            // but outside "mediations", and text that is not JSON, which must not throw out of the
            // bridge call.
            qxar.updateSdkConfig("""{"mediations":{"gromore":{"appId":"5412873"}}}""")
            qxar.updateSdkConfig("""{"mediations":{"gromore":{"enabled":false,"appId":"5412873"}}}""")
            qxar.updateSdkConfig("""{"gromore":{"enabled":true,"appId":"5412873"}}""")
            qxar.updateSdkConfig("not json")
        }
        idle()
        assertFalse(gm.available)
        // Only enabled:true under "mediations" turns the gateway on.
        page { qxar.updateSdkConfig("""{"mediations":{"gromore":{"enabled":true,"appId":"5412873"}}}""") }
        idleUntil { gm.available }
    }

    /** showInterstitial: the interstitial plays and closes, then the token gets code 200. */
    @Test fun qxarInterstitialAnswers200() {
        page { qxar.showInterstitial("i1", "chaping") }
        idleUntil { answers("i1").isNotEmpty() }
        // Comparing the whole JSON text asserts that "code" is the only key in the answer.
        assertEquals("""{"code":200}""", answers("i1").single().toString())
    }

    /** apiBase, getRiskFlags and getDeviceInfo answer the page with this device's data. */
    @Test fun qxarApiBaseRiskFlagsAndDeviceInfo() {
        // apiBase returns its value directly; the other methods below answer through a token
        // callback.
        assertEquals(BuildConfig.API_BASE_URL, page { qxar.apiBase() })

        page { qxar.getRiskFlags("r0") }
        // Turning developer settings on between the r0 and r1 calls shows the flag reflects the
        // setting at call time.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        page { qxar.getRiskFlags("r1") }
        page { qxar.getDeviceInfo("d1") }
        idleUntil { answers("r1").isNotEmpty() && answers("d1").isNotEmpty() }
        // Converts the answer's JSONArray of flags into a Kotlin list.
        fun flags(t: String) = answers(t).single().getJSONArray("flags").let { a -> List(a.length()) { a.getString(it) } }
        assertFalse("devMode" in flags("r0"))
        assertTrue("devMode" in flags("r1"))

        val d = answers("d1").single()
        assertEquals(listOf(Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "5.0.1"),
            listOf(d.getString("model"), d.getString("system"), d.getInt("sdkInt"), d.getString("appVersion")))
    }

    /** closeWebView finishes the activity that hosts the WebView. */
    @Test fun qxarCloseWebViewFinishes() {
        page { qxar.closeWebView() }
        // The finish is posted rather than run inline, so the activity finishes only after the
        // looper runs.
        assertFalse(activity.isFinishing)
        idle()
        assertTrue(activity.isFinishing)
    }
}
