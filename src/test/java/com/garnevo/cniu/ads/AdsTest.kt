/*
 * Drives the ad layer against the in-process backend: AdBootstrap fetches the remote SdkConfig
 * into the process-wide AdSdkConfig, AdManager picks gateways and placements per scene, and each
 * test starts a show or load and waits on its callbacks. setUp must run first. It empties the
 * shared config and fetches it again until the gromore, taku and sigmob gateways report available,
 * then keeps that config so tearDown can put it back after tests that install changed copies.
 * Delays run on Robolectric's main looper clock, so tests advance it to reach minimum show times
 * and load timeouts, while idleUntil gives the app's own threads real time.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.garnevo.cniu.App
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.clearAdConfig
import com.garnevo.cniu.idleUntil
import com.garnevo.cniu.risk.SceneRiskGate
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access reads the "qxar" preferences of the current application, where the
     * raw ad config is cached under "ad_sdk_config".
     */
    private val prefs get() = app.getSharedPreferences("qxar", Context.MODE_PRIVATE)
    private lateinit var activity: Activity
    /**
     * AdSdkConfig outlives each test, so this copy is what tearDown writes back. Without it, a
     * test's changed scenes or flags would carry into the next test.
     */
    private lateinit var fetched: SdkConfig

    /** Runs [start] and idles until the AdBootstrap jobs it launched have finished. */
    private fun runJobs(start: () -> Unit) {
        // The parent Job of AdBootstrap.scope. Its children are the coroutines currently running
        // in that scope.
        val scope = AdBootstrap.scope.coroutineContext[Job]!!
        // Snapshot before and diff after, so only the jobs that start launched are awaited. For
        // example, if {A} already runs and start adds B, then mine = {B} and a slow A from
        // App.onCreate is not waited on.
        val before = scope.children.toSet()
        start()
        val mine = scope.children.toSet() - before
        // Checks isCompleted on the captured jobs rather than reading children again.
        idleUntil { mine.all { it.isCompleted } }
    }

    /**
     * True only when all three gateways are available. The !! throws if any of these names was
     * never registered.
     */
    private fun ready() = listOf("gromore", "taku", "sigmob").all { AdManager.raw(it)!!.available }

    /**
     * Advances the main looper clock by ms and runs every task that comes due, for example to pass
     * the splash's 3 s minimum.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The FrameLayout is attached to the content view at 1080x400 px, so an ad view gets a parent
     * with a real size.
     */
    private fun container() = FrameLayout(activity).also {
        activity.findViewById<ViewGroup>(android.R.id.content).addView(it, 1080, 400)
    }

    @Before fun setUp() {
        // Touching the lazy property starts the backend before anything fetches config.
        TestBackend.server
        // On x86 the GroMore gateway stays unavailable, as groMoreSkipsInitOnX86AndInitsOnArm
        // shows, so an arm ABI is set before the fetch configures gateways.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Removes the cached raw config, so the cache only ever holds what this setUp's fetch
        // writes.
        prefs.edit().remove("ad_sdk_config").commit()
        // AdSdkConfig outlives the test's App, so fetch into an empty config as a fresh process does
        // (again, should App.onCreate's own fetch have landed in between and taken the "first" slot).
        for (i in 1..2) {
            // The second round runs only when the first did not leave all three gateways
            // available.
            clearAdConfig()
            runJobs { AdBootstrap.prefetch(app) }
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) break
        }
        // Covers the case where neither round finished configuring in time: it keeps waiting, up
        // to idleUntil's 10 s.
        idleUntil { ready() }
        fetched = AdSdkConfig.current!!
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, App.currentActivity)
    }

    /**
     * Several tests install modified copies with AdSdkConfig.update, so the fetched config is
     * restored after each test.
     */
    @After fun tearDown() = AdSdkConfig.update(fetched)

    @Test fun appStartRegistersGatewaysFetchesCachesAndWarmsConfig() {
        // Each mediation name maps to its own gateway class, and "mock" is the default that
        // sceneResolveRules falls back to.
        assertTrue(AdManager.raw("mock") is MockAdGateway)
        assertTrue(AdManager.raw("gromore") is GroMoreAdGateway)
        assertTrue(AdManager.raw("taku") is TopOnAdGateway)
        assertTrue(AdManager.raw("sigmob") is SigmobAdGateway)
        assertTrue(AdManager.gatewaysReady())
        assertEquals(mapOf("gromore" to "5412873", "taku" to "a66f0c1d2e3b4a", "sigmob" to "38127"), fetched.appIds)
        // The reward chain starts with a gromore placement.
        // rewardFallsThroughNofillGatewayAndReportsTheAdError expects this placement to fail and
        // the chain to move on.
        assertEquals(PlacementCfg("gromore", "nofill_reward_gm_1", 300), fetched.scenes["reward"]!!.first())
        assertTrue(fetched.gromoreTest && fetched.takuTest)

        // The raw data is cached; the next start warms an empty config from it.
        val cached = prefs.getString("ad_sdk_config", null)!!
        // The cached string parses back to an SdkConfig equal to the live one, so nothing the
        // comparison checks is lost on the way through the cache.
        assertEquals(fetched, SdkConfig.parse(JSONObject(cached)))
        clearAdConfig()
        runJobs { AdBootstrap.warmFromCache(app) }
        // warmFromCache filled the empty slot from the cache just read.
        assertEquals(fetched, AdSdkConfig.current)

        // A config already loaded is never overwritten by the cache.
        val live = fetched.copy(defaultMediation = "sigmob")
        // live differs from the cache in defaultMediation. assertSame then proves the very object
        // survived, not merely an equal one.
        AdSdkConfig.update(live)
        runJobs { AdBootstrap.warmFromCache(app) }
        assertSame(live, AdSdkConfig.current)
    }

    @Test fun rewardFallsThroughNofillGatewayAndReportsTheAdError() {
        // The server keeps records for the whole run, so t0 screens out ad_error records written
        // by earlier tests.
        val t0 = System.currentTimeMillis()
        var done = false
        var result: AdResult? = null
        // MainScope dispatches on the main looper, so the coroutine only moves while idleUntil
        // idles that looper.
        MainScope().launch { result = AdManager.awaitReward("daka"); done = true }
        idleUntil { done }
        // reqId is generated per request and copied from the result. The other fields must be the
        // taku placement's values, which means the gromore attempt before it failed.
        assertEquals(AdResult(result!!.reqId, "standin", 100.0, "taku", "b66f0c1d7a1001"), result)

        // GroMore's nofill reaches the backend as an ad error.
        idleUntil {
            // The matching record must carry the gromore placement, the gromore mediation and the
            // SDK's error code in its extra object.
            TestBackend.server.records("ad_error").any {
                it.getLong("at") >= t0 && it.optString("placement") == "nofill_reward_gm_1" &&
                    it.getJSONObject("extra").let { e -> e.optString("mediation") == "gromore" && e.optString("code") == "20001" }
            }
        }
    }

    @Test fun bridgeHelpersRewardFinishAndGiveUp() {
        val events = mutableListOf<String>()
        // Each callback is logged as a string, so a single list assertion checks both order and
        // content.
        val cb = object : AdBootstrap.Callback {
            override fun onReward(ad: AdResult) { events += "reward ${ad.mediation} ${ad.placementId} ${ad.rewarded}" }
            override fun onFinish(ad: AdResult?) { events += "finish ${ad?.mediation} ${ad?.placementId} ${ad?.rewarded}" }
            override fun onGiveUp(msg: String) { events += "giveup $msg" }
        }
        AdBootstrap.showReward(activity, "hongbao", cb)
        idleUntil { events.size == 2 }
        // A reward ends in onReward followed by onFinish, both with the taku placement.
        assertEquals(listOf("reward taku b66f0c1d7a1001 true", "finish taku b66f0c1d7a1001 true"), events)

        // Interstitial: shown then dismissed counts as watched.
        events.clear()
        // Interstitials use the same callback: shown then dismissed is reported through onReward
        // and onFinish with rewarded true.
        AdBootstrap.showInsert(activity, "chaping", cb)
        idleUntil { events.size == 2 }
        assertEquals(listOf("reward taku b66f0c1d7a2001 true", "finish taku b66f0c1d7a2001 true"), events)

        // Every gateway in the chain without fill -> give up only (and awaitReward yields null).
        AdSdkConfig.update(fetched.copy(scenes = mapOf("reward" to listOf(
            PlacementCfg("taku", "nofill_tk", 200), PlacementCfg("sigmob", "nofill_sg", 100)))))
        events.clear()
        AdBootstrap.showReward(activity, "task", cb)
        idleUntil { events.isNotEmpty() }
        // Gives any late callback a chance to arrive, so the list is known to hold exactly one
        // entry. The message names Sigmob, the last gateway in the chain.
        clock(100)
        assertEquals(listOf("giveup Sigmob 激励加载异常"), events)
        var done = false
        // result starts non-null, so assertNull proves awaitReward really produced null.
        var result: AdResult? = AdResult("", "", 0.0, "", "")
        MainScope().launch { result = AdManager.awaitReward("task"); done = true }
        idleUntil { done }
        assertNull(result)
    }

    @Test fun bannerAndNativeFillTheirContainersAndDestroyInEmptiesThem() {
        val banner = container()
        val native = container()
        val shown = mutableListOf<String>()
        // The arguments are scene, activity, container, a shown callback, a callback this test
        // does not check, and an error callback.
        AdManager.loadBanner("dialog_banner", activity, banner, { shown += "banner ${it.placementId}" }, {}, { shown += "error $it" })
        AdManager.loadNativeExpress("dialog_native", activity, native, 360f, { shown += "native ${it.placementId}" }, {}, { shown += "error $it" })
        idleUntil { shown.size == 2 }
        assertEquals(setOf("banner b66f0c1d7a4001", "native b66f0c1d7a5001"), shown.toSet())
        // Filling a container both adds the ad view and makes the container visible.
        for (c in listOf(banner, native)) assertTrue(c.childCount > 0 && c.visibility == View.VISIBLE)

        AdManager.destroyIn(banner)
        AdManager.destroyIn(native)
        // Waits on visibility rather than asserting at once, because the views may be hidden
        // through a posted task.
        idleUntil { banner.visibility == View.GONE && native.visibility == View.GONE }
        assertEquals(0, banner.childCount + native.childCount)
    }

    @Test fun splashShowsAndDismissesAfterItsMinimumTime() {
        val box = container()
        var shown: AdResult? = null
        var dismissed = false
        AdManager.showSplash("open_screen", activity, box, { shown = it }, { dismissed = true })
        idleUntil { shown != null }
        assertEquals("taku" to "b66f0c1d7a3001", shown!!.mediation to shown!!.placementId)
        assertTrue(box.childCount > 0)
        // 2.5 s after the ad showed is still under the 3 s minimum. The next 1 s brings the total
        // to 3.5 s, past it.
        clock(2_500)
        assertFalse("dismissed before 3 s on screen", dismissed)
        clock(1_000)
        assertTrue(dismissed)
    }

    /** SDK events that come after a gateway's timeout ended the request do not reach the caller. */
    @Test fun lateAdEventsAfterTheTimeoutDoNotReachTheCaller() {
        // Step-by-step looper control, so the test can choose which SDK events run before the
        // timeout and which after it.
        val looper = shadowOf(Looper.getMainLooper())
        // Starts a show, runs its posted start and [tasks] SDK tasks, then lets [ms] pass before the rest.
        fun late(ms: Long, tasks: Int, start: (MutableList<String>) -> Unit) = mutableListOf<String>().also { got ->
            looper.idle()
            start(got)
            // One task for the posted start plus tasks SDK tasks. With 0 the ad is cached only
            // after the clock jump; with 1 it is cached in time.
            repeat(1 + tasks) { looper.runOneTask() }
            // Moves the clock past the timeout in one jump, so the timeout and the delayed SDK
            // events become due together in the idle that follows.
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
            looper.idle()
        }
        val gm = AdManager.raw("gromore")!!
        val reward = { got: MutableList<String> -> gm.showReward("daka", "reward_gm_slow", { got += "complete" }, { got += "error $it" }) }
        // GroMore reward cached only after its 30 s timeout: the late ad is not shown.
        assertEquals(listOf("error 广告加载超时"), late(30_000, 0, reward))
        // Cached in time, the playback running past 30 s: only the reward counts.
        assertEquals(listOf("complete"), late(30_000, 1, reward))
        // GroMore interstitial cached only after its timeout: not shown after the error.
        assertEquals(listOf("error 插全屏加载超时"), late(30_000, 0) { got ->
            gm.showInterstitial("chaping", "inter_gm_slow", { got += "shown" }, { got += "dismiss" }, { got += "error $it" })
        })
        // Sigmob splash shown only after its 10 s load timeout ended it: no onShown after onDismiss.
        val box = container()
        // The Sigmob timeout ended the splash with onDismiss, and the late show then produced no
        // onShown.
        assertEquals(listOf("dismiss"), late(10_000, 0) { got ->
            AdManager.raw("sigmob")!!.showSplash(activity, "sg_splash_slow", box, { got += "shown" }, { got += "dismiss" }, { got += "error $it" })
        })
    }

    @Test fun sceneResolveRules() {
        // Scene names map onto the remote placement keys.
        mapOf("daka" to "reward", "hongbao" to "reward", "sign" to "reward", "task" to "reward", "red_box" to "reward",
            "chaping" to "interstitial", "draw_task" to "interstitial", "after_reward" to "interstitial",
            "open_screen" to "splash", "dialog_banner" to "banner", "dialog_native" to "native",
            "native_feed" to "native", "custom" to "custom")
            .forEach { (scene, key) -> assertEquals(scene, key, SdkConfig.canonical(scene)) }

        // Blank placements drop out; a preferred mediation beats weight; equal weights keep the first.
        val cfg = SdkConfig("taku", emptyMap(), scenes = mapOf("reward" to listOf(PlacementCfg("a", "", 999),
            PlacementCfg("b", "b1", 100), PlacementCfg("c", "c1", 100), PlacementCfg("d", "d1", 50))))
        // The blank "a" placement drops out despite its weight of 999. "b" and "c" tie at 100, so
        // "b", listed first, wins.
        assertEquals("b" to "b1", cfg.resolve("daka", null))
        // The preferred "d" wins despite its weight of 50 against 100.
        assertEquals("d" to "d1", cfg.resolve("sign", "d"))
        // "chaping" maps to interstitial, which this config has no list for, so the result is
        // null.
        assertNull(cfg.resolve("chaping", null))

        // The preferred mediation leads the reward chain.
        val got = mutableListOf<String>()
        // The arguments are scene, preferred mediation, explicit placement (null here), a success
        // callback and an error callback.
        AdManager.showReward("daka", "sigmob", null, { got += "ok ${it.mediation} ${it.placementId}" }, { got += "err" })
        idleUntil { got.isNotEmpty() }
        assertEquals(listOf("ok sigmob sg_reward_8812"), got)

        // An explicit placement plays on one gateway only: its error is not followed by a fallback.
        got.clear()
        AdManager.showReward("daka", "taku", "nofill_explicit", { got += "ok ${it.mediation}" }, { got += "err" })
        idleUntil { got.isNotEmpty() }
        // Gives a fallback time to surface. None does, so got stays ["err"].
        clock(100)
        assertEquals(listOf("err"), got)

        // A scene with no placements falls back to the default (mock) gateway.
        val box = container()
        AdManager.loadBanner("no_such_scene", activity, box, { got += "banner ${it.mediation}" }, {}, { got += "err" })
        // got already holds "err" from the previous step, so size 2 means exactly one new entry.
        idleUntil { got.size == 2 }
        assertEquals("banner mock", got[1])
        assertTrue(box.childCount > 0)
    }

    @Test fun banRefusesRewardsAndEndsInterstitialAndSplash() {
        // SceneRiskGate keeps its preferences in a private field. Reflection gets that same store,
        // so the ban written here is the one isBanned reads.
        val gate = SceneRiskGate::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .get(SceneRiskGate) as SharedPreferences
        // The ban lasts 600,000 ms (10 minutes) from now.
        gate.edit().putLong("ban_until", System.currentTimeMillis() + 600_000).commit()
        try {
            assertTrue(SceneRiskGate.isBanned())
            val got = mutableListOf<String>()
            AdManager.showReward("daka", null, null, { got += "reward" }, { got += "error $it" })
            AdManager.showInterstitial("chaping", null, { got += "shown" }, { got += "dismiss" }, { got += "ierror" })
            AdManager.showSplash("open_screen", activity, container(), { got += "splash" }, { got += "splash end" })
            clock(5_000)
            // A reward is refused with an error, an interstitial ends with dismiss and no shown,
            // and the splash ends without showing.
            assertEquals(listOf("error 当前网络环境异常，暂无法继续", "dismiss", "splash end"), got)
        } finally {
            // Lifts the ban even if an assertion fails, so later tests in the process are not
            // refused.
            gate.edit().remove("ban_until").commit()
        }
    }

    @Test fun groMoreSkipsInitOnX86AndInitsOnArm() {
        // A fresh gateway, separate from the one AdManager registered, so the ABI switch is seen
        // from a clean start.
        val gm = GroMoreAdGateway(app)
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        gm.configure("5412873", testMode = true)
        // Gives any posted init a chance to run before the test checks that the gateway stays
        // unavailable.
        clock(100)
        assertFalse(gm.available)

        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        gm.configure("5412873", testMode = true)
        idleUntil { gm.available }
    }

    /** The GroMore SDK is started with the app's privacy controller: no location, no SMS. */
    @Test fun groMoreSdkGetsThePrivacyControllerWithLocationAndSmsOff() {
        fun field(owner: Any, cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        // Reads a chain of private fields, from the SDK's static config through its builder, to
        // reach the controller handed to it.
        val config = field(TTAdSdk::class.java, TTAdSdk::class.java, "config")!!
        val builder = field(config, config.javaClass, "b")!!
        val controller = field(builder, builder.javaClass, "customController") as TTCustomController
        assertFalse(controller.isCanUseLocation)
        assertFalse(controller.isCanUseMessage)
    }

    @Test fun groMoreTestToolEntryOnlyWhenGroMoreDebugIsOn() {
        fun entries(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).let { root ->
            (0 until root.childCount).count { root.getChildAt(it).tag == "gm_test_entry" }
        }
        GroMoreTestTool.install(activity)
        // Installing twice still leaves a single tagged entry.
        GroMoreTestTool.install(activity)
        assertEquals(1, entries(activity))

        // With gromoreTest off, a newly built activity gets no entry at all.
        AdSdkConfig.update(fetched.copy(gromoreTest = false))
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        GroMoreTestTool.install(other)
        assertEquals(0, entries(other))
    }
}
