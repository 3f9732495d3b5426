package com.garnevo.cniu.risk

import android.app.Application
import android.content.Context
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.idleUntil
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.awaitReport
import com.jalnenix.risk.awaitResult
import com.jalnenix.risk.core.LocalPolicy
import com.jalnenix.risk.core.RemoteConfigManager
import com.jalnenix.risk.core.RiskEngine
import com.jalnenix.risk.detect.DetectContext
import com.jalnenix.risk.detect.Detector
import com.jalnenix.risk.model.EnvBundle
import com.jalnenix.risk.model.RiskResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Job 12: the risk SDK through JalnenixRisk / RiskSdk / SceneRiskGate against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the tests start the SDK themselves, not App.onCreate
class RiskTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun events(kind: String = "risk_event") = TestBackend.server.records(kind)

    /** Waits (idling the main looper) for the one callback [start] hands its argument to. */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        val got = AtomicReference<T>()
        start { got.set(it) }
        idleUntil { got.get() != null }
        return got.get()
    }

    private fun <T> onIo(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        idleUntil { d.isCompleted }
        return runBlocking { d.await() }
    }

    /** Build values that make EmulatorDetector label emulator / cloud_phone, a reject group. */
    private fun emulator() {
        ShadowBuild.setFingerprint("generic/sdk/x86")
        ShadowBuild.setHardware("goldfish")
    }

    /** The SDK started with the stand-in's config applied and one scan done, so later scans beat the 1500 ms limit. */
    private fun started() {
        JalnenixRisk.init(app)
        idleUntil { !RemoteConfigManager.isDetectorEnabled("dns_hijack") }
        await<RiskResult> { RiskSdk.collect("warmup", 0, false, it) }
    }

    private fun setStatic(owner: Any, field: String, value: Any?) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    @Before fun freshProcess() {
        TestBackend.server
        // The objects outlive each test's Application: start them as a new process would.
        setStatic(JalnenixRisk, "inited", false)
        setStatic(SceneRiskGate, "prefs", null)
        SceneRiskGate.attach(app)
    }

    @After fun restoreGate() {
        SceneRiskGate.applySceneConfig(JSONObject("""{"heartbeat_min":2,"login":{"action":"log","ban_sec":0},
            "ad_before":{"action":"log","ban_sec":0},"reward":{"action":"log","ban_sec":0},
            "withdraw":{"action":"log","ban_sec":0},"heartbeat":{"action":"ban","ban_sec":300}}"""))
        app.getSharedPreferences("qxar_scene_risk", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test fun initStartsSdkCachesRemoteConfigAndReportsStart() {
        fun starts() = events().count { it.optString("scene") == "start" }
        val before = starts()
        JalnenixRisk.init(app)

        assertTrue(JalnenixRisk.isReady)
        assertTrue(RiskSdk.consentGiven)
        assertSame(app, RiskSdk.appContext)
        assertEquals(BuildConfig.RISK_BASE_URL, RiskSdk.requireConfig().endpoint)
        // The stand-in's config is fetched, applied and cached (dns_hijack switched off there).
        val cache = app.getSharedPreferences("lt_risk_remote_config", Context.MODE_PRIVATE)
        idleUntil { cache.contains("detectors_json") }
        assertFalse(JSONObject(cache.getString("detectors_json", "")!!).getBoolean("dns_hijack"))
        assertEquals(120, cache.getInt("scan_interval_sec", 0))
        assertFalse(RemoteConfigManager.isDetectorEnabled("dns_hijack"))
        // The "start" touch point reaches /api/risk/event and its signature is accepted.
        idleUntil { starts() > before }
    }

    @Test fun collectScoresLabelsByLocalPolicyAndSkipsSwitchedOffDetector() {
        started()
        emulator()
        val r = await<RiskResult> { RiskSdk.collect("collect", 7, false, it) }

        assertTrue("emulator" in r.labels)
        assertEquals(r.labels.sorted(), r.labels)
        assertEquals(LocalPolicy.score(r.labels), r.score)
        assertTrue(r.score >= 50)
        assertEquals("reject", r.action)
        assertEquals(LocalPolicy.reason(r.labels), r.reason)
        val sent = r.bundle.asMap()
        assertEquals("collect", sent["scene"])
        assertEquals(7L, sent["user_id"])
        assertEquals(r.score, sent["client_score"])
        assertEquals(r.labels.joinToString(","), sent["labels"])
        // The scan ran through to env_collector (timezone) without dns_hijack, which would also
        // have labelled the 127.0.0.1 endpoint.
        val env = sent["env"] as Map<*, *>
        assertTrue("timezone" in env)
        assertFalse("dns_hijack" in env)
        assertFalse("dns_hijack" in r.labels)
    }

    @Test fun reportAndCollectAndReportAreSignedAcceptedAndTamperingRefused() {
        started()
        assertTrue(await<Boolean> { RiskSdk.report("ad_before", 41, false, it) })
        assertTrue(events().any { it.optString("scene") == "ad_before" && it.optLong("user_id") == 41L })

        val r = await<RiskResult> { RiskSdk.collectAndReport("reward", 42, false, it) }
        idleUntil { events().any { it.optString("request_id") == r.requestId } }
        val rec = events().first { it.optString("request_id") == r.requestId }
        assertEquals(42L, rec.optLong("user_id"))
        assertEquals(r.labels.joinToString(","), rec.optString("labels"))
        assertEquals(r.score, rec.optInt("client_score"))

        // The same event altered after signing is refused on its signature.
        @Suppress("UNCHECKED_CAST")
        (r.bundle.asMap() as MutableMap<String, Any?>)["user_id"] = 99L
        assertFalse(await<Boolean> { cb -> RiskEngine.report(RiskSdk.requireConfig(), r) { _, ok -> cb(ok) } })
        assertTrue(events("risk_event_rejected").any { it.optString("request_id") == r.requestId && it.optLong("user_id") == 99L })
    }

    /** No Widevine, OAID, Android ID or keystore here: the install UUID, kept in plain text, names the device on every collect. */
    @Test fun deviceIdFromTheStoredInstallUuidStaysTheSame() {
        started()
        val first = await<RiskResult> { RiskSdk.collect("collect", 1, false, it) }.bundle.deviceId
        val second = await<RiskResult> { RiskSdk.collect("collect", 1, false, it) }.bundle.deviceId
        assertTrue(first.startsWith("U"))
        assertEquals(first, second)
    }

    /**
     * A detector that outlasts the time limit is cut off: the verdict keeps its label, and no later detector runs.
     * Only this test's scan is deep, so the "start" report still in flight takes neither stand-in's path.
     */
    @Test fun scanStopsAtTheTimeout() {
        started()
        @Suppress("UNCHECKED_CAST")
        val stack = RiskEngine::class.java.getDeclaredField("detectors").apply { isAccessible = true }
            .get(RiskEngine) as MutableList<Pair<String, Detector>>
        val saved = stack.toList()
        val laterRan = AtomicBoolean()
        stack[0] = "emulator" to object : Detector {
            override fun detect(ctx: DetectContext, env: EnvBundle) { if (ctx.deep) { env.label("emulator"); runCatching { Thread.sleep(5_000) } } }
        }
        stack[1] = "root" to object : Detector {
            override fun detect(ctx: DetectContext, env: EnvBundle) { if (ctx.deep) laterRan.set(true) }
        }
        try {
            val r = await<RiskResult> { RiskEngine.evaluate(RiskSdk.requireConfig().copy(timeoutMs = 500), "collect", 1, null, true, it) }
            Thread.sleep(500)
            assertEquals(listOf("emulator"), r.labels)
            assertFalse(laterRan.get())
        } finally {
            saved.forEachIndexed { i, p -> stack[i] = p }
        }
    }

    @Test fun awaitResultAndAwaitReport() {
        started()
        val (r, ok) = onIo { RiskSdk.awaitResult("withdraw", 5) to RiskSdk.awaitReport("login", 6) }

        assertEquals("withdraw", r.bundle.scene)
        assertEquals(5L, r.bundle.asMap()["user_id"])
        assertTrue(ok)
        assertTrue(events().any { it.optString("scene") == "login" && it.optLong("user_id") == 6L })
    }

    @Test fun sceneGateLogsBlocksAndBansRejectsPerConfig() {
        started()
        emulator()
        SceneRiskGate.applySceneConfig(JSONObject("""{"heartbeat_min":5,"login":{"action":"log"},
            "withdraw":{"action":"block"},"reward":{"action":"ban","ban_sec":600}}"""))
        assertEquals(5, SceneRiskGate.heartbeatMin)

        val log = onIo { SceneRiskGate.check("login", 9) }
        assertTrue(log.allowed)
        assertEquals("log", log.action)
        assertTrue(log.reason in setOf("emulator", "cloud_phone"))
        val block = onIo { SceneRiskGate.check("withdraw", 9) }
        assertEquals(SceneRiskGate.Decision(false, "block", log.reason), block)
        assertFalse(SceneRiskGate.isBanned())

        val t0 = System.currentTimeMillis()
        val ban = onIo { SceneRiskGate.check("reward", 9) }
        assertEquals(SceneRiskGate.Decision(false, "ban", log.reason), ban)
        val until = app.getSharedPreferences("qxar_scene_risk", Context.MODE_PRIVATE).getLong("ban_until", 0)
        assertTrue(until in t0 + 600_000..System.currentTimeMillis() + 600_000)
        assertEquals("10分钟", SceneRiskGate.banRemainText())
        // While banned every scene is refused, even a log-only one.
        assertEquals(SceneRiskGate.Decision(false, "ban", "设备风控封禁中"), onIo { SceneRiskGate.check("login", 9) })
    }
}
