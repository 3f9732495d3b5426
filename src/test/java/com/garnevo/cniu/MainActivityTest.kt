/*
 * Robolectric tests of MainActivity's boot and WebView wiring against TestBackend. Most tests
 * first log in through ApiClient, which stores the token that boot reads, then build the activity
 * and wait with idleUntil for async work such as the home page load, backend records and dialogs.
 * SceneRiskGate, LocalHttpServer and MainActivity keep static state across tests, so tests reset
 * the fields they assert on before acting.
 */
package com.garnevo.cniu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.login.LoginActivity
import com.garnevo.cniu.risk.SceneRiskGate
import com.garnevo.cniu.web.LocalHttpServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend get() = TestBackend.server
    /**
     * The URL MainActivity loads once boot succeeds, on the local port 8482.
     */
    private val home = "http://127.0.0.1:8482/web/index.html#/pages/index/index"

    @Before
    fun setUp() {
        TestBackend.server
        // SceneRiskGate is an object that keeps the prefs of the first test's Application; bind it to this one.
        SceneRiskGate::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        SceneRiskGate.attach(app)
    }

    /**
     * A real device login against the test backend; the token lands in the prefs that a later
     * MainActivity reads.
     */
    private fun login(): JSONObject = runBlocking { ApiClient(app).deviceLogin("test-device", "") }

    /**
     * Counts the backend's risk_event records for one scene and one user.
     */
    private fun riskEvents(scene: String, uid: Long) =
        backend.records("risk_event").count { it.optString("scene") == scene && it.optLong("user_id") == uid }

    private fun open(): Pair<MainActivity, WebView> {
        // setup() drives the activity through create, start and resume.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return act to act.findViewById(R.id.webView)
    }

    /**
     * Waits until the WebView's last loaded URL is the home page.
     */
    private fun bootedHome(): Pair<MainActivity, WebView> =
        open().also { (_, web) -> idleUntil { shadowOf(web).lastLoadedUrl == home } }

    @Test
    fun bootAppliesConfigReportsLoginAndLoadsHome() {
        val me = login()
        val uid = me.getLong("uid")
        // Seeds values that differ from what configInit returns, so the asserts below prove boot
        // applied the fresh config and not leftovers.
        SceneRiskGate.applySceneConfig(JSONObject("""{"reward":{"action":"log"}}"""))
        MainActivity.redGroupEnabled = false
        // Cleared so the asserts show that boot set them again.
        LocalHttpServer.jwt = ""; LocalHttpServer.userId = ""
        // Counts are taken before boot, and the asserts look for growth rather than totals.
        val loginData = backend.records("login_data").size
        val loginChecks = riskEvents("login", uid)

        bootedHome()
        // The login data report is asynchronous, so the test waits for its record.
        idleUntil { backend.records("login_data").size > loginData }

        assertEquals("block", SceneRiskGate.actionFor("reward"))        // sceneRisk from configInit
        assertTrue(MainActivity.redGroupEnabled)                         // redgroup.switch = 1
        assertEquals(me.getString("token"), LocalHttpServer.jwt)
        assertEquals(uid.toString(), LocalHttpServer.userId)
        val rec = backend.records("login_data").last()
        assertEquals(uid, rec.getLong("uid"))
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(), rec.getString("device_id"))
        assertTrue(rec.getJSONObject("env").has("network"))
        assertEquals("ok", rec.getString("bundle"))                      // the risk bundle, signed by the SDK, checked by the backend
        assertTrue(riskEvents("login", uid) > loginChecks)               // the login verdict asked the risk backend
        val popup = ShadowDialog.getLatestDialog()                       // sharePopup (freq daily): first boot today
        assertTrue(popup.isShowing)
        assertEquals("邀请好友 赢现金奖励", popup.findViewById<TextView>(R.id.tvInviteTitle).text.toString())
    }

    @Test
    fun recreatedWithSavedStateBootsAgain() {
        val me = login()
        LocalHttpServer.jwt = ""; LocalHttpServer.userId = ""            // a new process after process death
        // A non-null Bundle makes onCreate see saved state, as after process death.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get()
        val web = shadowOf(act.findViewById<WebView>(R.id.webView))
        idleUntil { web.lastEvaluatedJavascript?.contains("location.reload()") == true }   // the restored page reloads with the jwt
        assertEquals(me.getString("token"), LocalHttpServer.jwt)
        assertEquals(me.getLong("uid").toString(), LocalHttpServer.userId)
    }

    @Test
    fun remoteLinksOpenOutsideTheBridgedWebView() {
        login()
        val (act, web) = bootedHome()
        // Calls the WebViewClient's URL hook directly with a main-frame GET that has a user
        // gesture.
        fun tap(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // true means the WebView did not load it; the remote page goes out as an ACTION_VIEW
        // intent and home stays loaded.
        assertTrue(tap("https://remote.example/page"))
        val out = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://remote.example/page", out.action to out.dataString)
        assertEquals(home, shadowOf(web).lastLoadedUrl)

        // This also returns true, but the WebView itself loads the local page.
        assertTrue(tap("http://127.0.0.1:8482/web/index.html#/pages/my/my"))   // the local page server stays inside
        assertEquals("http://127.0.0.1:8482/web/index.html#/pages/my/my", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bootWithoutTokenGoesBackToLogin() {
        val (act, web) = open()
        // Without a login no token is stored, so boot finishes the activity and opens
        // LoginActivity.
        idleUntil { act.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        // Nothing is ever loaded in the WebView.
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun banInForceShowsBlockDialog() {
        login()
        // A ban ending ten minutes from now; commit writes synchronously so boot reads it.
        app.getSharedPreferences("qxar_scene_risk", 0).edit()
            .putLong("ban_until", System.currentTimeMillis() + 10 * 60_000L).commit()

        val (act, web) = open()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val msg = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message carries the ban text and the remaining minutes.
        assertTrue(msg, msg.contains("设备风控封禁中") && msg.contains("10分钟"))
        // The ban shows a dialog without stopping the page load or finishing the activity.
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertFalse(act.isFinishing)
    }

    @Test
    fun heartbeatChecksRiskEveryHeartbeatMin() {
        val uid = login().getLong("uid")
        bootedHome()
        val min = SceneRiskGate.heartbeatMin.toLong()
        assertEquals(2L, min)                                            // from configInit (default would be 5)
        val before = riskEvents("heartbeat", uid)

        // Advances the main looper clock by one interval; exactly one new heartbeat check must
        // follow each step, two in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(min))
        idleUntil { riskEvents("heartbeat", uid) == before + 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(min))
        idleUntil { riskEvents("heartbeat", uid) == before + 2 }
    }

    @Test
    fun invitePopupFollowsFreq() {
        login()
        val (act, _) = bootedHome()
        val sp = app.getSharedPreferences("invite_popup", 0)
        sp.edit().clear().commit()
        // The private method is reached by reflection and fed a hand-built config.
        val check = MainActivity::class.java.getDeclaredMethod("checkAndShowInvitePopup", JSONObject::class.java)
            .apply { isAccessible = true }
        // A popup counts as shown when the number of shown dialogs grows during the call.
        fun shows(popup: JSONObject?): Boolean {
            val n = ShadowDialog.getShownDialogs().size
            check.invoke(act, JSONObject().put("sharePopup", popup))
            return ShadowDialog.getShownDialogs().size > n
        }
        fun freq(f: String) = JSONObject().put("enabled", 1).put("freq", f)

        // once shows only the first time, always shows every time, and daily shows once until
        // last_day changes.
        assertEquals(listOf(true, false), listOf(shows(freq("once")), shows(freq("once"))))
        assertEquals(listOf(true, true), listOf(shows(freq("always")), shows(freq("always"))))
        assertEquals(listOf(true, false), listOf(shows(freq("daily")), shows(freq("daily"))))
        sp.edit().putString("last_day", "20000101").commit()            // a new day
        assertTrue(shows(freq("daily")))
        // enabled 0 or a missing sharePopup never shows.
        assertFalse(shows(freq("always").put("enabled", 0)))
        assertFalse(shows(null))
    }

    @Test
    fun fileChooserHandsBackPickedFile() {
        login()
        val (act, web) = bootedHome()
        var got: Array<Uri>? = null
        // true tells WebView that the app will answer the callback itself, here after the activity
        // result.
        assertTrue(web.webChromeClient!!.onShowFileChooser(web, { got = it }, null))

        val started = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picked content URI is passed back as a one-element array.
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got)
    }

    @Test
    fun fileChooserCameraShotAndCancel() {
        login()
        val (act, web) = bootedHome()
        val answers = mutableListOf<Array<Uri>?>()

        web.webChromeClient!!.onShowFileChooser(web, { answers += it }, null)
        val chooser = shadowOf(act).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val camera = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.garnevo.cniu.fileprovider", output.authority)
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, null)  // camera answers without data

        web.webChromeClient!!.onShowFileChooser(web, { answers += it }, null)
        // A cancelled chooser answers null; answers shows that each request got exactly one
        // answer.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(output), answers[0])
        assertNull(answers[1])
    }

    @Test
    fun backClosesRedEnvelopeLayerThenPageThenLeaves() {
        login()
        val (act, web) = bootedHome()
        val layer = act.findViewById<View>(R.id.rlRedEnvelope)
        // Shows the red envelope layer as if it had been opened.
        layer.visibility = View.VISIBLE

        // The first back press hides the layer and tells the page via onClickHbBack, the second
        // goes back in WebView history, and the third, with no history left, finishes the
        // activity.
        @Suppress("DEPRECATION") act.onBackPressed()
        assertEquals(View.GONE, layer.visibility)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onClickHbBack"))
        assertFalse(act.isFinishing)

        shadowOf(web).setCanGoBack(true)
        @Suppress("DEPRECATION") act.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(act.isFinishing)

        shadowOf(web).setCanGoBack(false)
        @Suppress("DEPRECATION") act.onBackPressed()
        assertTrue(act.isFinishing)
    }
}
