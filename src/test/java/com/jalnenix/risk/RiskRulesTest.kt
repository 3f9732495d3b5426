package com.jalnenix.risk

import android.content.Context
import com.garnevo.cniu.idleUntil
import com.jalnenix.risk.core.LocalPolicy
import com.jalnenix.risk.core.RemoteConfigManager
import com.jalnenix.risk.net.Signer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the risk SDK's verdicts, signatures and remote switches rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RiskRulesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules_rcfg", Context.MODE_PRIVATE)

    @Test fun localPolicyGroupsAndBands() {
        // Each group adds its points once; the sum is capped at 100.
        mapOf("cloud_phone" to 50, "hook_detected" to 45, "signature_bad" to 50, "privacy_space" to 35,
            "webview_debug" to 30, "magisk" to 15, "packet_app" to 35, "asn_mismatch" to 80,
            "region_mismatch" to 20, "mock_location" to 40, "risk_domain_blackhole" to 40, "unknown" to 0,
        ).forEach { (label, pts) -> assertEquals(label, pts, LocalPolicy.score(listOf(label))) }
        assertEquals(45, LocalPolicy.score(listOf("frida", "xposed", "lsposed")))
        assertEquals(50, LocalPolicy.score(listOf("root_status", "vpn", "proxy")))
        assertEquals(100, LocalPolicy.score(listOf("emulator", "dns_hijack")))

        // One label of a reject group rejects, one of a challenge group challenges, whatever the score.
        listOf("emulator", "lsposed", "repackaged", "loopback_resolve", "config_tampered")
            .forEach { assertEquals(it, "reject", LocalPolicy.action(listOf(it), 0)) }
        listOf("multi_account", "anti_debug_bypassed", "root_status", "user_ca", "region_mismatch", "mock_location")
            .forEach { assertEquals(it, "challenge", LocalPolicy.action(listOf(it), 0)) }
        assertEquals("challenge", LocalPolicy.action(listOf("clone", "proxy", "debugger"), 100))
        // Otherwise the score bands decide: 0..39 pass, 40..69 challenge, 70+ reject.
        assertEquals(listOf("pass", "challenge", "challenge", "reject"),
            listOf(39, 40, 69, 70).map { LocalPolicy.action(listOf("unknown"), it) })

        // The reason is the highest-priority label, else the first one.
        assertEquals("cloud_phone", LocalPolicy.reason(listOf("root_status", "emulator", "cloud_phone")))
        assertEquals("zz", LocalPolicy.reason(listOf("zz", "yy")))
        assertEquals("", LocalPolicy.reason(emptyList()))
    }

    @Test fun signerHmacsParamsInOrderSkippingSignAndNullsWithNestedAsJson() {
        val params = linkedMapOf<String, Any?>(
            "ts" to 17L, "sign" to "old", "scene" to "login", "oaid" to null,
            "env" to linkedMapOf("vpn" to "0", "tz" to "UTC"), "ids" to listOf("a", "b"),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("k3y".toByteArray(), "HmacSHA256")) }
        val text = """ts=17&scene=login&env={"vpn":"0","tz":"UTC"}&ids=["a","b"]"""
        val expected = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

        assertEquals(expected, Signer.sign(params, "k3y"))
    }

    @Test fun remoteConfigCacheAndRefreshRules() {
        val body = AtomicReference("")
        val hits = AtomicInteger()
        val marks = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val mark = ex.requestURI.rawQuery.contains("app_id=mark")
                (if (mark) marks else hits).incrementAndGet()
                val b = (if (mark) "" else body.get()).toByteArray()
                ex.sendResponseHeaders(if (mark) 500 else 200, if (b.isEmpty()) -1 else b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            val endpoint = "http://127.0.0.1:${server.address.port}/saasnext"
            val cfg = RiskConfig("com.garnevo.cniu", "k", endpoint)
            // Fetches run one by one on one thread: once a later (ignored, 500) marker request
            // arrives, every fetch queued before it has been applied.
            fun settle() {
                val n = marks.get()
                RemoteConfigManager.fetch(RiskConfig("mark", "k", endpoint))
                idleUntil { marks.get() > n }
            }
            fun cache(agoMin: Long) {
                prefs.edit().putString("detectors_json", """{"root":false}""")
                    .putString("hosts_json", """{"enabled":false,"domains":["a.example"]}""")
                    .putInt("scan_interval_sec", 90)
                    .putLong("fetched_at_ms", System.currentTimeMillis() - agoMin * 60_000).commit()
                RemoteConfigManager.loadCached(prefs)
            }

            // The cache restores switches, hosts and interval; a detector it doesn't name stays on.
            cache(agoMin = 29)
            assertFalse(RemoteConfigManager.isDetectorEnabled("root"))
            assertTrue(RemoteConfigManager.isDetectorEnabled("hook"))
            assertFalse(RemoteConfigManager.isHostsCheckEnabled())
            assertEquals(listOf("a.example"), RemoteConfigManager.hostsCheckDomains())
            assertEquals(90, RemoteConfigManager.getScanIntervalSec())
            // Within 30 min of the cached fetch nothing is fetched.
            RemoteConfigManager.refreshIfNeeded(cfg); settle()
            assertEquals(0, hits.get())

            // Past 30 min it fetches; a response without "detectors" is dropped whole and leaves it due.
            cache(agoMin = 31)
            body.set("""{"data":{"scan_interval_sec":7,"hosts_check":{"enabled":true,"domains":["b.example"]}}}""")
            RemoteConfigManager.refreshIfNeeded(cfg); settle()
            assertEquals(1, hits.get())
            assertEquals(90, RemoteConfigManager.getScanIntervalSec())
            assertEquals(listOf("a.example"), RemoteConfigManager.hostsCheckDomains())
            RemoteConfigManager.refreshIfNeeded(cfg); settle()
            assertEquals(2, hits.get())

            // A response with detectors replaces the whole map, keeps what it omits, and resets the window.
            body.set("""{"data":{"detectors":{"hook":false}}}""")
            RemoteConfigManager.refreshIfNeeded(cfg); settle()
            assertEquals(3, hits.get())
            assertFalse(RemoteConfigManager.isDetectorEnabled("hook"))
            assertTrue(RemoteConfigManager.isDetectorEnabled("root"))
            assertEquals(90, RemoteConfigManager.getScanIntervalSec())
            RemoteConfigManager.refreshIfNeeded(cfg); settle()
            assertEquals(3, hits.get())

            // A corrupt cached switch list turns every detector on.
            prefs.edit().putString("detectors_json", "{oops").commit()
            RemoteConfigManager.loadCached(prefs)
            assertTrue(RemoteConfigManager.isDetectorEnabled("hook"))
        } finally {
            server.stop(0)
        }
    }
}
