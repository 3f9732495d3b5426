/*
 * Tests AndroidBridge, the object the page reaches as "android", inside a MainActivity booted
 * against the in-process backend. RecordingWebView keeps every script the app evaluates. args
 * extracts the argument of each window callback, so tests assert what the page was told. page runs
 * bridge calls on a separate thread, as the WebView's JavaBridge thread would, and tests then idle
 * the main looper where the bridge's UI work lands. openMain must configure ads and log in before
 * the activity is built. setUp then counts the "+" floats that rewards add to the red-envelope
 * layer.
 */
package com.garnevo.cniu.bridge

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.R
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.configureAds
import com.garnevo.cniu.idleUntil
import com.garnevo.cniu.settleAds
import com.garnevo.cniu.web.LocalHttpServer
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView keeps only the last script; this keeps every one the app hands the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * A synchronized list, because scripts can be added from the app's threads while the test
     * thread reads it. args copies it with toList before scanning.
     */
    val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        // A null script is stored as an empty string, so every call still leaves an entry.
        scripts += script.orEmpty()
        super.evaluateJavascript(script, callback)
    }

    /** The argument of each `window.<fn>(...)` call evaluated so far, as the page's function receives it. */
    fun args(fn: String): List<String> = scripts.toList().mapNotNull { s ->
        val at = s.indexOf("window.$fn(")
        // Scripts that do not call this function add nothing.
        if (at < 0) return@mapNotNull null
        val rest = s.substring(at + "window.$fn(".length)
        // A quoted argument is parsed by JSONTokener, which undoes escapes:
        // window.close_ad("{\"SlotId\":\"x\"}") gives {"SlotId":"x"}. An unquoted one is cut at
        // the first ")": window.f(1) gives "1".
        if (rest.startsWith("\"") || rest.startsWith("'")) JSONTokener(rest).nextValue() as String
        else rest.substringBefore(")")
    }
}

/** The app as the page meets it: ad gateways configured from the stand-in, logged in, MainActivity booted. */
internal fun openMain(device: String): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // A fixed ANDROID_ID, which deviceInfoCarriesRiskFields expects back as device_id.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
    // Ads are configured before the activity exists, so its gateways are already available.
    configureAds()
    // Logs in first, so the activity starts with a stored session for this device.
    runBlocking { ApiClient(app).deviceLogin(device, "") }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = activity.findViewById<WebView>(R.id.webView)
    // The activity is ready once the WebView has been told to load the local index page.
    idleUntil { shadowOf(web).lastLoadedUrl?.contains("/web/index.html") == true }
    return activity
}

/** Calls into a bridge as the page does: on the WebView's JavaBridge thread, not the main thread. */
internal fun <T> page(call: () -> T): T {
    var out: Result<T>? = null
    // Waits at most 10 s. If the call is still running, out stays null and !! throws. getOrThrow
    // rethrows a bridge exception on the test thread.
    thread(name = "JavaBridge") { out = runCatching(call) }.join(10_000)
    return out!!.getOrThrow()
}

/**
 * Collects the text of every TextView in the dialog's view tree, depth first.
 */
internal fun Dialog.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window!!.decorView)
    return out
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AndroidBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var web: RecordingWebView
    private lateinit var bridge: AndroidBridge

    /**
     * Loading masks are the dialogs containing R.id.llLoadingCommon. The list keeps dismissed
     * dialogs too, which is why tests check isShowing.
     */
    private fun loadingMasks() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.llLoadingCommon) != null }
    /** The "+" floats onReward adds to the red-envelope layer (each removes itself when its animation ends). */
    private var pluses = 0

    @Before fun setUp() {
        activity = openMain("dev-bridge")
        val view = activity.findViewById<WebView>(R.id.webView)
        web = Shadow.extract(view)
        // The same interface object the page reaches under the name "android".
        bridge = web.getJavascriptInterface("android") as AndroidBridge
        // Counts "+" TextViews as they are added and ignores removals, so pluses only grows even
        // though each float removes itself.
        activity.findViewById<ViewGroup>(R.id.rlRedEnvelope).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { if ((child as? TextView)?.text == "+") pluses++ }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
    }

    /** showad: loading mask up, the reward chain plays (GroMore nofill -> TopOn), onReward floats "+", mask closed, close_ad. */
    @Test fun showadPlaysRewardBehindLoadingMask() {
        page { bridge.showad("1", "") }
        idleUntil { pluses == 1 }
        // Runs the remaining main-thread work, such as closing the mask, before the asserts.
        shadowOf(activity.mainLooper).idle()
        val masks = loadingMasks()
        assertEquals(1, masks.size)
        assertFalse("mask closed after the reward", masks[0].isShowing)
        assertFalse(bridge.rewardShowing)
        // close_ad arrives through a script, possibly after the reward callbacks, so the test
        // waits for it.
        idleUntil { web.args("close_ad").isNotEmpty() }                 // the page learns the ad paid
        assertEquals("b66f0c1d7a1001", JSONObject(web.args("close_ad").single()).getString("SlotId"))
    }

    /** The mutex: while a reward plays, another reward or an interstitial is refused; a shown reward dialog blocks ads too. */
    @Test fun mutexRefusesSecondAdWhileOnePlaysOrDialogShows() {
        // All three calls come from one page thread. Only showad proceeds; the interstitial and
        // the sign-in pop are refused while the reward plays.
        page { bridge.showad("1", ""); bridge.show_draw_Ad(); bridge.showSignInPop(10) }
        idleUntil { pluses >= 1 }
        // Waits for every AdBootstrap job, so a refused call would have had time to show itself.
        settleAds()
        assertEquals(1, pluses)
        assertEquals(1, loadingMasks().size)
        assertTrue(web.args("showAdInsertCallback").isEmpty())
        // No uni.$emit means the sign-in flow never ran.
        assertTrue(web.args("uni.\$emit").isEmpty())

        page { bridge.showRewardRed("""{"unclaimed_coins":"1.5"}""") }
        shadowOf(activity.mainLooper).idle()
        page { bridge.showad("1", "") }
        shadowOf(activity.mainLooper).idle()
        // The mask count is still 1, so the new showad never started while the dialog showed.
        assertEquals("refused while the reward dialog shows", 1, loadingMasks().size)
        // Closing the dialog opens the gate again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        page { bridge.showad("1", "") }
        idleUntil { pluses == 2 }
        // A second mask and a second "+" prove the reward ran again after the dialog closed.
        assertEquals(2, loadingMasks().size)
    }

    /** showSignInPop / showDkPop: reward reported with the ad's data, /api/sign|clockin/do reaches the stand-in, event emitted. */
    @Test fun signInAndClockInReportRewardRecordAndEmit() {
        val uid = ApiClient(app).getUid().toLong()
        // Matches records for this user by message_id prefix, since the server holds records from
        // other tests and users.
        fun rewards(prefix: String) = TestBackend.server.records("reward")
            .filter { it.getLong("uid") == uid && it.getString("message_id").startsWith(prefix) }

        /** Runs the main looper without pause until the page gets [event]; then the record must already be there. */
        fun recordedBeforeEmit(event: String, table: String): Boolean {
            val end = System.currentTimeMillis() + 10_000
            // Idles without sleeping, so the record check runs as soon as the event appears. If
            // the record exists then, it was written before the emit.
            while (event !in web.args("uni.\$emit")) { check(System.currentTimeMillis() < end); shadowOf(activity.mainLooper).idle() }
            return TestBackend.server.records(table).any { it.getLong("uid") == uid }
        }

        page { bridge.showSignInPop(10) }
        assertTrue("the page refreshes after the sign is recorded", recordedBeforeEmit("signin", "sign"))
        val sign = rewards("sign_").single()
        // message_id is the prefix followed by the reward's own req_id.
        assertEquals("sign_" + sign.getString("req_id"), sign.getString("message_id"))
        // The reward report carries the taku ad's placement, network and ecpm of 100.
        assertEquals(listOf("taku", "b66f0c1d7a1001", "standin", 100.0),
            listOf(sign.getString("mediation"), sign.getString("placement_id"), sign.getString("network_name"), sign.getString("ecpm").toDouble()))

        page { bridge.showDkPop(5) }
        assertTrue("the page refreshes after the clock-in is recorded", recordedBeforeEmit("daka", "clockin"))
        val daka = rewards("daka_").single()
        assertEquals("daka_" + daka.getString("req_id"), daka.getString("message_id"))
        assertEquals("b66f0c1d7a1001", daka.getString("placement_id"))
        // Neither flow leaves a loading mask on screen.
        assertFalse(loadingMasks().any { it.isShowing })
    }

    /** show_draw_Ad: the interstitial chain plays and the page gets showAdInsertCallback as watched. */
    @Test fun drawAdAnswersShowAdInsertCallback() {
        page { bridge.show_draw_Ad() }
        idleUntil { web.args("showAdInsertCallback").isNotEmpty() }
        val r = JSONObject(web.args("showAdInsertCallback").single())
        // closed 1, rewarded 1 and errcode 0 mean the interstitial was watched; AdInsterId is the
        // taku interstitial placement.
        assertEquals(listOf(1, 1, 0, "b66f0c1d7a2001"),
            listOf(r.getInt("closed"), r.getInt("rewarded"), r.getInt("errcode"), r.getString("AdInsterId")))
        assertTrue(r.getString("trans_id").isNotEmpty())
        // The bridge clears its interstitial flag after answering, which frees the mutex for the
        // next ad.
        idleUntil { !bridge.drawShowing }
    }

    /** show_banner_Ad / show_native_Ad fill their containers and tell the page; hiding empties them. */
    @Test fun bannerAndNativeFillContainers() {
        page { bridge.show_banner_Ad(); bridge.show_native_Ad() }
        idleUntil { web.args("set_show_banner_Ad").isNotEmpty() && web.args("set_information_Ad").isNotEmpty() }
        assertEquals("b66f0c1d7a4001", JSONObject(web.args("set_show_banner_Ad").single()).getString("SlotId"))
        assertEquals("b66f0c1d7a5001", JSONObject(web.args("set_information_Ad").single()).getString("SlotId"))
        // flBanner holds flAd, and all three containers must be visible.
        for (c in listOf(activity.flAd, activity.flBanner, activity.flNativeAd)) assertEquals(View.VISIBLE, c.visibility)
        assertTrue(activity.flAd.childCount > 0 && activity.flNativeAd.childCount > 0)

        page { bridge.hidebanner(); bridge.hide_native_Ad() }
        // Waits for the containers to empty, since hiding runs on the main thread.
        idleUntil { activity.flAd.childCount == 0 && activity.flNativeAd.childCount == 0 }
        assertEquals(View.GONE, activity.flBanner.visibility)
        assertEquals(View.GONE, activity.flNativeAd.visibility)
    }

    /** getDeviceInfo: getDeviceInfocallback carries the device and the risk fields. */
    @Test fun deviceInfoCarriesRiskFields() {
        // An emulator-style fingerprint, which the isSimulator assertion below expects to be
        // detected.
        ShadowBuild.setFingerprint("generic/sdk_phone/x:14/UE1A/1:user/test-keys")
        // A sticky battery broadcast with level 42 out of 100 is reported as battery 42.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100))
        page { bridge.getDeviceInfo() }
        idleUntil { web.args("getDeviceInfocallback").isNotEmpty() }
        val d = JSONObject(web.args("getDeviceInfocallback").single())
        assertEquals("a1b2c3d4", d.getString("device_id"))
        assertEquals(42, d.getInt("battery"))
        assertTrue(d.getBoolean("isSimulator") && d.getBoolean("issimulator"))
        assertFalse(d.getBoolean("isRoot"))
        // Only checks that these keys exist with the right types; getBoolean and getInt throw
        // otherwise.
        for (k in listOf("isVPN", "noSIM")) d.getBoolean(k)
        for (k in listOf("storage", "unuse_storage", "images_counts", "screenWidth", "SDK")) d.getInt(k)
    }

    /** getDevicePos: denied permission -> the error JSON; granted with a fresh fix -> Longitude/Latitude. */
    @Test fun devicePosDeniedThenGranted() {
        page { bridge.getDevicePos() }
        shadowOf(activity.mainLooper).idle()
        val req = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in req.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idleUntil { web.args("getDeviceposcallback").isNotEmpty() }
        val err = JSONObject(web.args("getDeviceposcallback").single())
        assertEquals("请检查获取定位前，是否调用了initGdMap方法", err.getString("info"))
        // The error field starts with the no-permission message; its text is printed if the check
        // fails.
        assertTrue(err.getString("error"), err.getString("error").startsWith("未授予位置权限"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix carries the current time, so it counts as fresh.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            longitude = 116.397; latitude = 39.908; time = System.currentTimeMillis()
        })
        page { bridge.getDevicePos() }
        idleUntil { web.args("getDeviceposcallback").size == 2 }
        // The second callback belongs to the granted call.
        val fix = JSONObject(web.args("getDeviceposcallback")[1])
        assertEquals(116.397, fix.getDouble("Longitude"), 1e-9)
        assertEquals(39.908, fix.getDouble("Latitude"), 1e-9)
    }

    /** setToken / get_token / outlogin keep the page server's jwt and the page's localStorage in step. */
    @Test fun tokenSetGetAndLogout() {
        page { bridge.setToken("""{"token":"tok-9"}""") }
        shadowOf(activity.mainLooper).idle()
        assertEquals("tok-9", LocalHttpServer.jwt)
        assertEquals("tok-9", page { bridge.get_token() })
        // The token is also written into the page's localStorage under "jwt".
        assertTrue(web.scripts.any { "localStorage.setItem('jwt',\"tok-9\")" in it })
        // No token, or no JSON: the jwt stays.
        page { bridge.setToken("{}"); bridge.setToken("oops") }
        assertEquals("tok-9", page { bridge.get_token() })

        page { bridge.outlogin() }
        shadowOf(activity.mainLooper).idle()
        assertEquals("", LocalHttpServer.jwt)
        val out = web.scripts.last()
        // The logout script removes the stored jwt and sends the page to the login route.
        assertTrue(out, "removeItem('jwt')" in out && "/pages/public/login/index" in out)
    }

    /** The red-envelope layer: title/notice/count/coins/gold setters reach the stream view; switchRedEnvelope shows and hides it. */
    @Test fun redEnvelopeLayerControls() {
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun vis(id: Int) = activity.findViewById<View>(id).visibility
        page {
            bridge.setRedEnvelopeTitle("福利群")
            bridge.setRedEnvelopeNotice("今日红包已更新")
            bridge.showHbReceiveCountView(1, "3/7")
            // tvGoldNum shows customCoinsText (12.50), not coins.
            bridge.userInfo("""{"coins":"1.00","customCoinsText":"12.50"}""")
            bridge.showTxView(0)
        }
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("福利群", "今日红包已更新", "3/7", "12.50"),
            listOf(text(R.id.tvName), text(R.id.tvNotice), text(R.id.tvHbReceiveCount), text(R.id.tvGoldNum)))
        // With these calls the notice and the extra line show, while rlGoldNum ends hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(vis(R.id.llNotice), vis(R.id.llExtra), vis(R.id.rlGoldNum)))
        // An empty notice and a count of 0 hide the two rows again.
        page { bridge.setRedEnvelopeNotice(""); bridge.showHbReceiveCountView(0, null) }
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf(View.GONE, View.GONE), listOf(vis(R.id.llNotice), vis(R.id.llExtra)))

        page { bridge.switchRedEnvelope(1, "", "") }
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.hbVisible())
        page { bridge.switchRedEnvelope(0, "", "") }
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.hbVisible())
    }

    /**
     * showRewardRed / showReceivePop open the RewardDialog with the coins and pause the red-envelope stream; each
     * button tells the page its calls and resumes the stream; a second dialog while one shows is skipped.
     */
    @Test fun rewardDialogShowsCoinsAndTellsThePageWhichButton() {
        page { bridge.switchRedEnvelope(1, "30,26,u1", "") }
        val cards = activity.findViewById<LinearLayout>(R.id.llContent)
        // Waits until the stream has added at least four cards.
        idleUntil { cards.childCount >= 4 }
        fun lastCard() = cards.getChildAt(cards.childCount - 1)
        page { bridge.showRewardRed("""{"unclaimed_coins":"0.88","desc":"红包已到账"}""") }
        shadowOf(activity.mainLooper).idle()
        var d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertEquals("0.88", d.findViewById<TextView>(R.id.tvCount).text.toString())
        assertEquals("红包已到账", d.findViewById<TextView>(R.id.tvDesc).text.toString())
        assertTrue(web.args("onRewardDialogShowed").isNotEmpty())
        // A second one while it shows is skipped.
        page { bridge.showReceivePop(5) }
        shadowOf(activity.mainLooper).idle()
        // The latest dialog is still the first one, so the second pop was skipped.
        assertTrue(ShadowDialog.getLatestDialog() === d)

        // Page callbacks checked after each button; null in the expected list means the callback
        // was not called.
        val told = listOf("receiveRewardAd", "onRedEnvelopeClose", "onRedEnvelopeReceiveClose")
        for ((button, want) in listOf(R.id.btnSmallWithdrawal to listOf("1", "", null),
                R.id.btnReceiveKxsx to listOf("0", "", null), R.id.btnCancel to listOf(null, null, ""))) {
            val last = lastCard()
            // Ten seconds of main clock pass with no new card, which shows the stream is paused
            // while the dialog shows.
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(10))
            assertSame("stream paused while the dialog shows", last, lastCard())
            // Clears the record, so args sees only the scripts caused by this click.
            web.scripts.clear()
            d.findViewById<View>(button).performClick()
            shadowOf(activity.mainLooper).idle()
            assertFalse(d.isShowing)
            assertFalse(bridge.dialogShowing)
            assertEquals(want, told.map { web.args(it).singleOrNull() })
            // After the dialog closes, the stream adds a new card within repeated 1 s advances.
            idleUntil { shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1)); lastCard() !== last }
            // Reopens a dialog with 5 coins for the next button in the loop.
            page { bridge.showReceivePop(5) }
            shadowOf(activity.mainLooper).idle()
            d = ShadowDialog.getLatestDialog()
            assertEquals("5", d.findViewById<TextView>(R.id.tvCount).text.toString())
        }
    }

    /** shrePage: the invite link is on the clipboard and the QR invite card shows it. */
    @Test fun sharePageCopiesLinkAndShowsQrCard() {
        val link = "http://127.0.0.1:8482/web/index.html#/invite?code=K7Q2"
        page { bridge.shrePage(JSONObject().put("url", link).put("nickname", "小李").put("user_code", "K7Q2").toString()) }
        shadowOf(activity.mainLooper).idle()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, cm.primaryClip!!.getItemAt(0).text.toString())
        val card = ShadowDialog.getLatestDialog()
        assertTrue(card.isShowing)
        // The 54-character link is shown cut to its first 42 characters plus an ellipsis.
        assertTrue(card.texts().containsAll(listOf("小李 邀请你下载", "K7Q2", link.take(42) + "…")))
    }

    /** base64ToImg writes the decoded image under Pictures/qxar; bad input answers "0". */
    @Test fun base64ToImgWritesFile() {
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // Wrapped as a data URL with base64 NO_WRAP; a successful write answers "1".
        assertEquals("1", page { bridge.base64ToImg("data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)) })
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "qxar")
        val f = dir.listFiles()!!.single()
        assertTrue(f.name, f.name.matches(Regex("img_\\d+\\.png")))
        // The file holds exactly the decoded bytes.
        assertTrue(bytes.contentEquals(f.readBytes()))
        assertEquals("0", page { bridge.base64ToImg("data:image/png;base64,@@not*base64@@") })
        assertEquals("0", page { bridge.base64ToImg(null) })
        // Failed calls write no file, so the directory still holds only the first image.
        assertEquals(1, dir.listFiles()!!.size)
    }
}
