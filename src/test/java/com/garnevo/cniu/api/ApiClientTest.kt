/*
 * Checks ApiClient against the in-process backend. Each test first logs in as a new random device,
 * so the seven-per-day reward count starts at 0. Tests then compare the client's parsed answers
 * with the records the server kept. Refusals surface as QxarBlockException with the server's
 * state: 1 for flagged risk fields, 2 once the daily limit is reached. Other failures, such as a
 * missing session, surface as IOException. The last test goes through LocalHttpServer's proxy on
 * port 8482 instead of ApiClient.
 */
package com.garnevo.cniu.api

import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.web.LocalHttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiClient

    /** A fresh stand-in user per test (own android id), so daily counts start at 0. */
    @Before fun login() = runBlocking<Unit> {
        TestBackend.server
        api = ApiClient(ctx)
        // The random device id gives each test its own user.
        api.deviceLogin("test-" + UUID.randomUUID(), "")
    }

    /**
     * Returns the refusal so its state can be checked. fail throws, and the extra throw only
     * satisfies the return type.
     */
    private inline fun refused(block: () -> Unit): QxarBlockException {
        try { block() } catch (e: QxarBlockException) { return e }
        fail("not refused"); throw AssertionError()
    }

    /**
     * Only reqId varies between calls; mediation, placement, network and the 12.5 ecpm stay fixed.
     */
    private fun reward(reqId: String) = runBlocking { api.reward(reqId, "m1", "taku", "p1", "net", 12.5) }

    /** Issue 3: login keeps the issued session; configs, view, reward, count and coins answer from the server's state. */
    @Test fun answersFromServerState() = runBlocking<Unit> {
        assertTrue(api.getToken().isNotEmpty())
        val uid = api.getUid()
        assertTrue(uid.isNotEmpty())
        assertEquals(1, api.configInit().getJSONObject("redgroup").getInt("switch"))
        assertEquals("wx5f2c9a0d7e13b486", api.sdkConfig().getJSONObject("wechat").getString("appId"))
        val oo = api.openOut()
        // totalCount 7 is the daily limit that later tests run into.
        assertEquals(7, oo.totalCount)

        api.getView("hongbao", listOf("vpn_off"))
        assertEquals(uid, TestBackend.server.records("getview").last().get("uid").toString())
        val r = reward("rq-" + UUID.randomUUID())
        // The paid coins lie within the range openOut announced.
        assertTrue(r.coins in oo.lingquMin..oo.lingquMax)
        // A new user starts at zero, so after one reward the balance equals the coins paid.
        assertEquals(r.coins, r.balance, 1e-9)
        assertEquals(1, r.showCount)
        // RedCount(1, 7): one reward used out of seven.
        assertEquals(RedCount(1, 7), api.redCount())
        assertEquals(r.balance, api.coins()!!.toDouble(), 1e-9)
    }

    /** Refusals come back as QxarBlockException with the server's state; other failures as IOException. */
    @Test fun refusalsCarryStateOtherFailuresAreIo() = runBlocking<Unit> {
        val flagged = refused { api.getView("hongbao", listOf("emulator", "root")) }
        // The emulator and root flags are refused with state 1, and the message names root.
        assertEquals(1, flagged.state)
        assertTrue(flagged.message!!.contains("root"))

        // Seven rewards use up the daily total of 7, so both getView and a further reward are
        // refused with state 2.
        repeat(7) { reward("q$it-" + UUID.randomUUID()) }
        assertEquals(2, refused { api.getView("hongbao", emptyList()) }.state)
        assertEquals(2, refused { reward("q8-" + UUID.randomUUID()) }.state)
        assertEquals(RedCount(7, 7), api.redCount())

        // No session: the server's 401 is a plain failure, not a refusal.
        ctx.getSharedPreferences("qxar", 0).edit().clear().commit()
        try { api.coins(); fail("no error without token") } catch (e: IOException) { assertTrue(e.message!!.contains("401")) }
    }

    /** Retrying a reward with the same reqId reads the first payment back instead of paying again. */
    @Test fun sameReqIdPaidOnce() {
        val id = "dup-" + UUID.randomUUID()
        // Records persist across tests, so the check compares counts before and after.
        val paidBefore = TestBackend.server.records("reward").size
        val first = reward(id)
        val again = reward(id)
        // The repeat returns an equal result, and only one reward record is added.
        assertEquals(first, again)
        assertEquals(paidBefore + 1, TestBackend.server.records("reward").size)
        assertEquals(RedCount(1, 7), runBlocking { api.redCount() })
        assertEquals(first.balance, runBlocking { api.coins() }!!.toDouble(), 1e-9)
    }

    /** The H5 site's sign-in goes through LocalHttpServer's proxy, with the page's token, to the legacy route. */
    @Test fun localProxyReachesLegacyRoute() {
        LocalHttpServer.start(ctx, BuildConfig.API_BASE_URL)
        val before = TestBackend.server.records("sign").size
        var answer: JSONObject? = null
        val end = System.currentTimeMillis() + 5_000
        // Retries until the page server answers or 5 s pass.
        while (answer == null) {  // the page server binds on its own thread
            val r = runCatching {
                val c = URL("http://127.0.0.1:8482/api/sign/do").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("token", api.getToken())
                c.outputStream.use { it.write("a=1".toByteArray()) }
                // Reads errorStream for codes of 400 and up, so an error body is still parsed as
                // JSON.
                JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) })
            }
            answer = r.getOrNull()
            if (answer == null) { assertTrue("page server: ${r.exceptionOrNull()}", System.currentTimeMillis() < end); Thread.sleep(50) }
        }
        assertEquals(200, answer!!.getInt("code"))
        val data = answer.getJSONObject("data")
        // A new user's first sign-in is for today and is not a repeat.
        assertTrue(data.getBoolean("today") && !data.getBoolean("repeat"))
        val signs = TestBackend.server.records("sign")
        assertEquals(before + 1, signs.size)
        // The record's uid proves the page's token reached the route.
        assertEquals(api.getUid(), signs.last().get("uid").toString())
    }
}
