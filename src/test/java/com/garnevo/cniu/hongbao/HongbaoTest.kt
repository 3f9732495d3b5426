/*
 * Runs the red-envelope stream end to end under Robolectric against TestBackend. It covers both
 * hosts: the layer inside MainActivity, opened through the page's "android" bridge, and the
 * standalone HongbaoActivity. The flow under test is cards arriving on a 3 s timer, native ad
 * slots, and the claim: tap, 5 s countdown dialog, rewarded ad, server settlement, reward dialog,
 * then a follow-up interstitial. setUp wraps the registered "taku" gateway in TakuProbe so tests
 * can see interstitials and act the moment a reward completes, and tearDown registers the real
 * gateway back. Time moves only through clock, and helpers such as envelope and nextAdCard step it
 * 3 s at a time until the card they need appears; paid amounts are read from TestBackend's
 * "reward" records for the uid login returned.
 */
package com.garnevo.cniu.hongbao

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.R
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.ads.AdGateway
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.bridge.AndroidBridge
import com.garnevo.cniu.bridge.QxarJsBridge
import com.garnevo.cniu.configureAds
import com.garnevo.cniu.idleUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HongbaoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new ApiClient for the application.
     */
    private val api get() = ApiClient(app)
    private lateinit var taku: TakuProbe

    /** The real taku gateway, noting the interstitials it shows and running [onRewarded] as a reward ad completes. */
    private class TakuProbe(val real: AdGateway) : AdGateway by real {
        /**
         * Entries read "scene placementId" and are added when the ad reports shown, before the
         * app's own onShown runs.
         */
        val interstitials = mutableListOf<String>()
        /**
         * Runs before the app's onComplete, so a test can change state, such as the stored token,
         * just before settlement starts.
         */
        var onRewarded = {}
        override fun showInterstitial(scene: String, placementId: String, onShown: (AdResult) -> Unit,
                                      onDismiss: () -> Unit, onError: (String) -> Unit) =
            real.showInterstitial(scene, placementId, { interstitials += "$scene $placementId"; onShown(it) }, onDismiss, onError)
        override fun showReward(scene: String, placementId: String, onComplete: (AdResult) -> Unit, onError: (String) -> Unit) =
            real.showReward(scene, placementId, { onRewarded(); onComplete(it) }, onError)
    }

    @Before fun setUp() {
        configureAds()
        // The !! fails setUp if no "taku" gateway is registered.
        taku = TakuProbe(AdManager.raw("taku")!!)
        AdManager.register(taku)
    }

    /**
     * Puts the unwrapped gateway back so the probe does not leak into other tests.
     */
    @After fun tearDown() = AdManager.register(taku.real)

    // ---------------------------------------------------------------- jobs

    @Test fun mainStreamShowsCardsAndAnEnvelopePaysAfterTheRewardedAd() {
        val uid = login("dev-hb")
        val stream = openMain()
        val cards = stream.findViewById<LinearLayout>(R.id.llContent)
        idleUntil { cards.childCount == 4 }                       // first screen: four non-ad cards
        // None of the first four cards shows an ad slot.
        assertTrue(cards.children.none { it.findViewById<View>(R.id.layoutAd).visibility == View.VISIBLE })
        clock(3_000); assertEquals(5, cards.childCount)          // then one card every 3 s
        clock(3_000); assertEquals(6, cards.childCount)
        // Waiting for every avatar to load keeps late image loads from racing the ad-card search
        // below.
        idleUntil { cards.children.all { it.findViewById<ImageView>(R.id.ivAvatar).drawable != null } }
        assertTrue(nextAdCard(cards).childCount > 0)              // a native ad is drawn into the card

        val icon = envelope(stream)
        tapAndGo(icon)
        val coins1 = rewardDialogCoins()
        // The dialog shows the server's cents for this claim divided by 100 and formatted by
        // fmtCoin; 37 cents would show as "0.37".
        assertEquals(fmtCoin(cents(uid, 1) / 100.0), coins1)
        // single() asserts the claim produced exactly one reward record.
        val paid = rewards(uid).single()
        assertEquals("taku b66f0c1d7a1001", paid.getString("mediation") + " " + paid.getString("placement_id"))
        assertTrue(paid.getString("message_id").matches(Regex("m\\d+")))
        assertEquals(R.mipmap.icon_red_envelope_received, shadowOf(icon.drawable).createdFromResId)
        assertFalse(icon.isClickable)
        // After one claim the gold total equals that claim's amount.
        assertEquals(fmtCoin(cents(uid, 1) / 100.0), stream.text(R.id.tvGoldNum))
        assertEquals("红包领取次数：1/7", stream.text(R.id.tvHbReceiveCount))
        assertEquals(View.VISIBLE, stream.findViewById<View>(R.id.llExtra).visibility)
        idleUntil { taku.interstitials.size == 1 }
        // The interstitial after a reward uses scene "after_reward" and a placement of its own.
        assertEquals("after_reward b66f0c1d7a2001", taku.interstitials.single())

        // A second claim inside the interstitial interval (60 s) pays without another interstitial.
        tapAndGo(envelope(stream))
        val coins2 = rewardDialogCoins()
        assertEquals(fmtCoin(cents(uid, 2) / 100.0), coins2)
        // The total is the sum of both claims, formatted once: 37 + 50 cents shows "0.87".
        assertEquals(fmtCoin((cents(uid, 1) + cents(uid, 2)) / 100.0), stream.text(R.id.tvGoldNum))
        assertEquals("红包领取次数：2/7", stream.text(R.id.tvHbReceiveCount))
        clock(1_000)
        // Another second of time gives any pending interstitial a chance to run; the count must
        // still be 1.
        assertEquals(1, taku.interstitials.size)
    }

    @Test fun hongbaoActivityStreamsFromItsIntentAndAnEnvelopePays() {
        val uid = login("dev-hb-page")
        val page = openPage()
        val cards = page.findViewById<LinearLayout>(R.id.llContent)
        idleUntil { cards.childCount == 4 }
        clock(3_000); assertEquals(5, cards.childCount)
        idleUntil { cards.children.all { it.findViewById<ImageView>(R.id.ivAvatar).drawable != null } }
        // Ad cards: the first three get a native ad, the page's cap (3) hides every later one.
        val ads = cards.children.mapNotNull { adSlot(it) }.toMutableList()    // the 5th card may be one
        while (ads.size < 4) ads += nextAdCard(cards)
        // Only the fourth ad card is empty or hidden.
        assertEquals(listOf(true, true, true, false), ads.map { it.childCount > 0 && it.visibility == View.VISIBLE })

        val icon = envelope(page)
        tapAndGo(icon)
        val coins1 = rewardDialogCoins()
        assertEquals(fmtCoin(cents(uid, 1) / 100.0), coins1)
        // The standalone page settles through taku as well.
        assertEquals("taku", rewards(uid).single().getString("mediation"))
        assertEquals(R.mipmap.icon_red_envelope_received, shadowOf(icon.drawable).createdFromResId)
        assertFalse(icon.isClickable)
        assertEquals(fmtCoin(cents(uid, 1) / 100.0), page.text(R.id.tvGoldNum))
        assertEquals("红包领取次数：1/7", page.text(R.id.tvHbReceiveCount))
        idleUntil { taku.interstitials.size == 1 }
    }

    @Test fun pageOpensFromTheBridgeShowsThePagesStateAndClosesOnSwitchOff() {
        login("dev-hb-open")
        val main = bootMain()
        val web = main.findViewById<WebView>(R.id.webView)
        val android = shadowOf(web).getJavascriptInterface("android") as AndroidBridge
        android.setRedEnvelopeTitle("圈牛红包群")                 // set before the page opens
        android.showTxView(0)
        (shadowOf(web).getJavascriptInterface("QxarBridge") as QxarJsBridge).openNativeHongbao()
        // The bridge only records the intent under Robolectric, so the test starts the page itself
        // from that intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HongbaoActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(HongbaoActivity::class.java, intent).setup().get()
        val root = page.window.decorView
        idleUntil { root.findViewById<LinearLayout>(R.id.llContent).childCount == 4 }
        assertEquals("圈牛红包群", root.text(R.id.tvName))
        assertEquals(View.GONE, root.findViewById<View>(R.id.rlGoldNum).visibility)

        android.setRedEnvelopeNotice("今日红包已开抢")                // set while it is open
        android.showHbReceiveCountView(1, "红包领取次数：0/7")
        android.showTxView(1)
        // Updates made while the page is open show without idling the looper.
        assertEquals("今日红包已开抢", root.text(R.id.tvNotice))
        assertEquals("红包领取次数：0/7", root.text(R.id.tvHbReceiveCount))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.llNotice, R.id.llExtra, R.id.rlGoldNum).map { root.findViewById<View>(it).visibility })
        // Switching the envelope off finishes the open page.
        android.switchRedEnvelope(0, "", "")
        assertTrue(page.isFinishing)
    }

    // ---------------------------------------------------------------- branches

    @Test fun pageCountdownKeepsRunningThroughAPauseAndResume() {
        login("dev-hb-countdown")
        val page = pageController()
        envelope(page.get().window.decorView).performClick()
        val go = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        clock(1_000)
        page.pause().resume()                                     // clears the page's stream timers
        clock(5_000)
        // Tapped at 0, paused and resumed at 1 s, checked at 6 s: the 5 s countdown survived the
        // resume.
        assertEquals("立即领取", go.text.toString())
        assertTrue(go.isEnabled)
    }

    @Test fun pageFetchesAgainAfterAFailedRefill() {
        val served = AtomicInteger()
        // served keeps the number of the latest request, and request 2 gets a 500.
        val cards = pageController(streamSource { served.set(it); if (it == 2) 500 else 200 }).get()
            .findViewById<LinearLayout>(R.id.llContent)
        // The first response carries one envelope, so one card appears.
        idleUntil { cards.childCount == 1 }
        idleUntil { clock(3_000); served.get() == 3 }            // the refill fails, the rotation fetches again
    }

    @Test fun pageDestroyedWhileAFetchAndASettlementRunStaysQuiet() {
        login("dev-hb-destroy")
        val token = api.getToken()
        val served = AtomicInteger()
        val gate = CountDownLatch(1)
        // Every request after the first blocks the server thread until the gate opens, keeping the
        // refill in flight.
        val page = pageController(streamSource { served.set(it); if (it > 1) gate.await(); 200 })
        val cards = page.get().findViewById<LinearLayout>(R.id.llContent)
        idleUntil { cards.childCount > 0 }
        idleUntil { clock(3_000); served.get() == 2 }            // the refill hangs until the gate opens
        taku.onRewarded = { setToken("expired") }                 // the first settlement call fails
        tapAndGo(envelope(page.get().window.decorView))
        // Waits until the failed settlement has been logged, so a retry is pending when the page
        // dies.
        idleUntil { ShadowLog.getLogsForTag("Hongbao").any { it.msg.startsWith("reward 结算失败") } }
        // A valid token again, so a retry would succeed if the page were still acting.
        setToken(token)
        val rows = cards.childCount
        page.pause().stop().destroy()
        gate.countDown()
        // Fifty rounds of 20 ms real time plus 3 s of looper time let the released fetch return
        // and any pending retry fire.
        repeat(50) { Thread.sleep(20); clock(3_000) }
        // The destroyed page added no cards and left no dialog showing.
        assertEquals(rows, cards.childCount)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun aReusedAvatarViewKeepsTheDefaultAvatarWhenItsEarlierDownloadEnds() {
        // The gold-cash image view serves as an image view that is loaded twice.
        val iv = openPage().findViewById<ImageView>(R.id.ivGoldNumCash)
        // nanoTime makes the path unique so no earlier load of it exists.
        val path = "/avatar/earlier-${System.nanoTime()}.png"
        AvatarLoader.load(iv, path, "甲")
        // The second load, with no path, must win over the first, still-running download.
        AvatarLoader.load(iv, null, "乙")
        val shown = iv.drawable
        val probe = ImageView(app)
        // Polls until the same full URL loads into a fresh view, showing that the image has been
        // fetched.
        idleUntil { AvatarLoader.into(probe, BuildConfig.API_BASE_URL.trimEnd('/') + path); probe.drawable != null }
        Thread.sleep(100); clock(0)                               // the earlier download has ended and posted
        // The reused view still holds the drawable set by the second load.
        assertSame(shown, iv.drawable)
    }

    @Test fun refusedQualificationAndSpentQuotaShowTheServersReasonAndPayNothing() {
        val uid = login("dev-hb-refused")
        val hosts = listOf(openMain(), openPage())
        // An accessibility service on: the server refuses the qualification.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // A non-empty list of enabled services, together with the flag, makes the accessibility
        // state visible to the app.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.clicker/.AutoTap")
        for (host in hosts) {
            val icon = envelope(host)
            tapAndGo(icon)
            // The same server reason shows on both hosts, and the envelope stays clickable because
            // nothing was paid.
            assertEquals("当前设备环境异常（accessibility），暂无法领取", refusalText())
            assertTrue(icon.isClickable)
        }
        assertTrue(rewards(uid).isEmpty())
        // No coins either; the balance is still "0.00".
        assertEquals("0.00", runBlocking { api.coins() })

        // Past total_count (7 a day) the server's refusal shows.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
        // Seven rewards with distinct ids, posted straight to the API, use up the daily total
        // before any tap.
        runBlocking { repeat(7) { api.reward("quota-$uid-$it", "m$it", "taku", "b66f0c1d7a1001", "standin", 100.0) } }
        for (host in hosts) {
            tapAndGo(envelope(host))
            assertEquals("今日红包已领完，明天再来", refusalText())
        }
        // The refused taps added nothing to the seven records.
        assertEquals(7, rewards(uid).size)
    }

    @Test fun settlementIsRetriedAndAFailedOneIsExplained() {
        val uid = login("dev-hb-retry")
        val stream = openMain()
        val token = api.getToken()
        // Counts the logged failed settlement attempts for this test.
        val failures = { ShadowLog.getLogsForTag("HongbaoReward").count { it.msg.startsWith("reward 第") } }
        taku.onRewarded = { setToken("expired") }     // qualified already; settlement calls now get 401

        // Every settlement call fails: 8 tries 2 s apart, then a note that the reward may come later.
        tapAndGo(envelope(stream))
        // Steps 250 ms at a time; wait = false makes refusalText return null at once instead of
        // waiting, so the loop advances time itself.
        idleUntil { clock(250); refusalText(wait = false) != null }
        assertEquals("广告已观看完成，奖励可能稍后到账，请在金币明细中查看", refusalText())
        // Eight failed attempts before the note appears.
        assertEquals(8, failures())
        assertTrue(rewards(uid).isEmpty())

        // One failed call, then the retry 2 s later pays once.
        setToken(token)
        // onRewarded still sets "expired" when this reward completes, so the first settlement call
        // fails again.
        tapAndGo(envelope(stream))
        // Nine is the eight from the first claim plus this one.
        idleUntil { failures() == 9 }
        // The token is restored after the failure and before the retry 2 s later.
        setToken(token)
        clock(2_000)
        val coins = rewardDialogCoins()
        assertEquals(fmtCoin(cents(uid, 1) / 100.0), coins)
        // The retry paid once, not once per attempt.
        assertEquals(1, rewards(uid).size)
    }

    @Test fun streamItemParsesWithMessageIdFallbackAndCoinsFormat() {
        val item = JSONObject("""{"id":42,"messageId":"m42","type":1,"nickname":"阿梅","avatar":"http://h/a.png",
            "msg":"恭喜发财","comment":"恭喜发财","coinsMin":0.3,"coinsMax":2,"clickUrl":"","isClicked":false,
            "isOver":true,"isReceived":false}""")
        // Values follow HbMsg's constructor order; "comment" and "coinsMin"/"coinsMax" map to the
        // fields shown.
        assertEquals(HbMsg(1, "阿梅", "http://h/a.png", "恭喜发财", 42, "m42", 0.3, 2.0, "", false, true, false),
            HbMsg.parse(item))
        item.remove("messageId")
        // Without "messageId" the id is used as its text.
        assertEquals("42", HbMsg.parse(item).messageId)
        item.remove("id")
        // Without either, the id is 0 and messageId is empty.
        assertEquals(0 to "", HbMsg.parse(item).let { it.id to it.messageId })
        // An empty object parses to the defaults rather than throwing.
        assertEquals(HbMsg(0, "", "", ""), HbMsg.parse(JSONObject()))

        // fmtCoin drops trailing zeros, rounds to two decimals (1.256 to "1.26") and shows NaN as
        // "0".
        assertEquals("1.5", fmtCoin(1.5))
        assertEquals("2", fmtCoin(2.0))
        assertEquals("1.26", fmtCoin(1.256))
        assertEquals("0", fmtCoin(Double.NaN))
    }

    // ---------------------------------------------------------------- helpers

    private fun login(device: String): Long =
        runBlocking { api.deviceLogin("$device-${System.nanoTime()}", "") }.getLong("uid")

    /** MainActivity booted: config, login verdict, home page. */
    private fun bootMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Boot counts as done once the WebView has loaded some URL.
        idleUntil { shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        return main
    }

    /** MainActivity booted, with the red-envelope layer opened through the page's bridge; returns the stream. */
    private fun openMain(): View {
        val main = bootMain()
        val web = main.findViewById<WebView>(R.id.webView)
        (shadowOf(web).getJavascriptInterface("android") as AndroidBridge).switchRedEnvelope(1, "30,26,u1", "")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rlRedEnvelope).visibility)
        return main.findViewById<HongbaoStreamView>(R.id.hongbaoStream)
    }

    /**
     * An empty "api" extra leaves the page on its default stream source.
     */
    private fun pageController(api: String = "") = Robolectric.buildActivity(HongbaoActivity::class.java,
        Intent(app, HongbaoActivity::class.java).putExtra("api", api).putExtra("ids", "30,26,u1")).setup()

    /** A stream source on 127.0.0.1 answering request n (from 1) with the status [status](n) and one envelope. */
    private fun streamSource(status: (Int) -> Int): String {
        // Request counter, so the first request is 1.
        val n = AtomicInteger()
        val body = """{"data":[{"id":1,"type":1,"nickname":"阿梅","msg":"恭喜发财"}]}""".toByteArray()
        // Port 0 lets the system pick a free port; the returned URL carries it.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request gets the status for its number, and every response has the same
        // one-envelope body.
        srv.createContext("/") { ex -> ex.sendResponseHeaders(status(n.incrementAndGet()), body.size.toLong()); ex.responseBody.use { it.write(body) } }
        srv.start()
        return "http://127.0.0.1:${srv.address.port}/"
    }

    private fun openPage(): View = pageController().get().window.decorView

    /**
     * Advances the main looper by ms of virtual time; clock(0) runs only the tasks already due.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val LinearLayout.children get() = (0 until childCount).map { getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The ad slot of a type-2 card (neither envelope nor comment), else null. */
    private fun adSlot(card: View): FrameLayout? = card.takeIf {
        // A card is treated as an ad card when both the envelope icon and the description are
        // gone.
        it.findViewById<View>(R.id.ivRedClick).visibility == View.GONE &&
            it.findViewById<View>(R.id.tvDesc).visibility == View.GONE
    }?.findViewById<FrameLayout>(R.id.layoutAd)?.also { slot ->
        idleUntil { slot.childCount > 0 || slot.visibility == View.GONE }     // filled, or hidden
    }

    /** Lets cards arrive until a new ad card does; returns its ad slot once filled or hidden. */
    private fun nextAdCard(cards: LinearLayout): FrameLayout {
        // Tracks the last child by identity, so only a newly appended card is checked.
        var last = cards.getChildAt(cards.childCount - 1)
        var slot: FrameLayout? = null
        idleUntil(60_000) {
            clock(3_000)
            val card = cards.getChildAt(cards.childCount - 1)
            // Appended cards that are not ad cards leave slot null, and the loop keeps stepping
            // time.
            if (card !== last) slot = adSlot(card)
            last = card
            slot != null
        }
        return slot!!
    }

    /** An envelope still to claim, letting cards arrive until there is one. */
    private fun envelope(root: View): ImageView {
        var icon: ImageView? = null
        idleUntil(30_000) {
            // Picks the first envelope that is both visible and clickable; claimed ones are no
            // longer clickable.
            icon = root.findViewById<LinearLayout>(R.id.llContent).children
                .map { it.findViewById<ImageView>(R.id.ivRedClick) }
                .firstOrNull { it.visibility == View.VISIBLE && it.isClickable }
            // If no such envelope exists yet, 3 s pass so another card can arrive.
            icon != null || run { clock(3_000); false }
        }
        return icon!!
    }

    /** Taps the envelope and runs the countdown dialog until its button reads "立即领取", then presses it. */
    private fun tapAndGo(icon: ImageView) {
        icon.performClick()
        val go = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        // The button starts disabled; it is enabled only after the 5 s countdown.
        assertFalse(go.isEnabled)
        clock(5_000)
        assertEquals("立即领取", go.text.toString())
        assertTrue(go.isEnabled)
        go.performClick()
    }

    /** Waits for the reward dialog, returns the coins it shows and closes it with "开心收下". */
    private fun rewardDialogCoins(): String {
        idleUntil(20_000) {
            // Only a showing dialog that has the coin count view counts as the reward dialog.
            ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.tvCount) != null }
        }
        val dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById<TextView>(R.id.tvCount).text.toString()
            .also { dialog.findViewById<View>(R.id.btnReceiveKxsx).performClick() }
    }

    /** The message of the "我知道了" dialog that says why nothing was paid. */
    private fun refusalText(wait: Boolean = true): String? {
        // Only a showing AlertDialog whose positive button reads "我知道了" counts; any other dialog
        // gives null.
        fun shown() = (ShadowDialog.getLatestDialog() as? AlertDialog)
            ?.takeIf { it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE)?.text?.toString() == "我知道了" }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        if (wait) idleUntil(20_000) { shown() != null }
        return shown()
    }

    /**
     * Filters by uid because TestBackend's records can hold rewards of other users.
     */
    private fun rewards(uid: Long) = TestBackend.server.records("reward").filter { it.getLong("uid") == uid }
    /**
     * nth counts from 1 in order of recording.
     */
    private fun cents(uid: Long, nth: Int) = rewards(uid)[nth - 1].getLong("cents")
    /**
     * Overwrites the "token" key in the "qxar" preferences; commit writes it synchronously.
     */
    private fun setToken(t: String) =
        app.getSharedPreferences("qxar", Context.MODE_PRIVATE).edit().putString("token", t).commit()
}
