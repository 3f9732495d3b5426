package com.garnevo.cniu.web

import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.api.ApiClient
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalHttpServerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var me: JSONObject

    /**
     * json parses body again on each read and throws when the body is not JSON.
     */
    private class Resp(val status: Int, val type: String, val body: String, val cors: String?) {
        val json get() = JSONObject(body)
    }

    /**
     * Only POST sends a body, the fixed form text "a=1"; cors is null when the response has no
     * Access-Control-Allow-Origin header.
     */
    private fun call(path: String, method: String = "GET", headers: Map<String, String> = emptyMap()): Resp {
        val c = URL("http://127.0.0.1:8482$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2000; c.readTimeout = 10_000
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (method == "POST") { c.doOutput = true; c.outputStream.use { it.write("a=1".toByteArray()) } }
        val status = c.responseCode
        // From 400 up the body is read from errorStream, since inputStream throws for error
        // statuses; a null stream gives an empty body.
        val body = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        return Resp(status, c.contentType.orEmpty(), body, c.getHeaderField("Access-Control-Allow-Origin"))
    }

    @Before
    fun setUp() {
        TestBackend.server
        // The reply carries the issued token and the numeric uid that the server injects into its
        // page.
        me = runBlocking { ApiClient(app).deviceLogin("test-device", "") }
        LocalHttpServer.jwt = me.getString("token")
        LocalHttpServer.userId = me.getLong("uid").toString()
        // Start it the way MainActivity does; port 8482 is fixed, so wait until it is this JVM's server
        // (the page then carries this test's token), retrying while another process may hold the port.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            LocalHttpServer.start(app, BuildConfig.API_BASE_URL)
            // A refused connection or any read error counts as false, so the loop retries every
            // 100 ms until the 30 s deadline, when check throws.
            if (runCatching { call("/web/index.html").body.contains(LocalHttpServer.jwt) }.getOrDefault(false)) break
            check(System.currentTimeMillis() < end) { "127.0.0.1:8482 is not served by this test's LocalHttpServer" }
            Thread.sleep(100)
        }
    }

    @Test
    fun servesPageWithJwtAndUserInjected() {
        val r = call("/web/index.html")
        assertEquals(200, r.status)
        assertTrue(r.type.startsWith("text/html"))
        assertEquals("http://127.0.0.1:8482", r.cors)                   // other web origins can't read the token
        // Only the head section is searched, so both injected statements must appear before
        // </head>.
        val head = r.body.substringAfter("<head>").substringBefore("</head>")
        assertTrue(head.contains("localStorage.setItem('jwt',${JSONObject.quote(me.getString("token"))})"))
        assertTrue(head.contains("JSON.stringify({id:${me.getLong("uid")}})"))
        assertTrue(r.body.contains("<title>圈牛</title>") && r.body.contains("<div id=\"app\"></div>"))
    }

    @Test
    fun rewritesOldHostsInJs() {
        val r = call("/web/app.js")
        assertEquals(200, r.status)
        assertTrue(r.type.startsWith("application/javascript"))
        assertTrue(r.body.contains("\"http://127.0.0.1:8482/\"") && !r.body.contains("backend.example"))
    }

    @Test
    fun proxiesApiToBackendWithThePagesToken() {
        // A second user with a unique device id, so the sign record below can be told apart from
        // the page user's.
        val user = runBlocking { ApiClient(app).deviceLogin("lhs-${System.nanoTime()}", "") }
        // The count is taken first because earlier tests may already have added sign records.
        val signs = TestBackend.server.records("sign").size
        // A caller without a token doesn't get the logged-in user's jwt attached.
        assertEquals(401, call("/api/Sign/Do", "POST").status)

        val r = call("/api/Sign/Do", "POST", mapOf("token" to user.getString("token")))

        assertEquals(200, r.status)
        assertTrue(r.json.getJSONObject("data").getBoolean("today"))
        val rec = TestBackend.server.records("sign")
        assertEquals(signs + 1, rec.size)
        assertEquals(user.getLong("uid"), rec.last().getLong("uid"))
    }

    @Test
    fun proxyPathMapping() {
        // /api/qxar/... and /index.php/api/qxar/... keep the route, the query is carried along
        assertEquals("daily", call("/index.php/api/qxar/config/init").json.getJSONObject("data")
            .getJSONObject("sharePopup").getString("freq"))
        // The size=3 query is carried to the backend, which returns exactly three items.
        assertEquals(3, call("/api/qxar/hongbao/stream?size=3").json.getJSONArray("data").length())
        // wechatLogin in both spellings -> /api/qxar/auth/wechatlogin
        val a = call("/api/login/wechatLogin?code=c1").json.getJSONObject("data")
        val b = call("/index.php/api/login/wechatLogin?code=c1").json.getJSONObject("data")
        assertTrue(a.getString("wechat_openid").startsWith("o"))
        assertEquals(a.getString("wechat_openid"), b.getString("wechat_openid"))
        // /api/<Ctrl>/<Act>[/<Sub>] and /index.php/api/... -> /api/legacy/<ctrl>/<act>[/<sub>], lower-cased
        assertEquals(200, call("/index.php/api/ClockIn/Info", headers = mapOf("token" to LocalHttpServer.jwt)).json.getInt("code"))
        // The backend echoes the mapped path: /api/Foo/Bar/Baz becomes /api/legacy/foo/bar/baz.
        assertEquals("未知接口 /api/legacy/foo/bar/baz", call("/api/Foo/Bar/Baz").json.getString("msg"))
        // /v1/<Ctrl>/<Act> -> /api/legacy/v1/<ctrl>/<act>
        val v1 = call("/v1/Foo/Bar")
        // The unknown legacy v1 route comes back as 404, and its body is still read from
        // errorStream.
        assertEquals(404, v1.status)
        assertEquals("未知接口 /api/legacy/v1/foo/bar", v1.json.getString("msg"))
        // anything else under a proxied prefix goes through unchanged
        assertEquals("未知接口 /api/a/b/c/d", call("/api/a/b/c/d").json.getString("msg"))
        // the page's own token is passed on, from either header
        assertEquals(401, call("/api/Sign/Info", headers = mapOf("token" to "not-a-token")).json.getInt("code"))
        // Both the token header and the Authorization Bearer form are forwarded; a made-up token
        // gets 401 either way.
        assertEquals(401, call("/api/Sign/Info", headers = mapOf("Authorization" to "Bearer not-a-token")).json.getInt("code"))
        assertEquals(200, call("/api/Sign/Info", headers = mapOf("Authorization" to "Bearer ${LocalHttpServer.jwt}")).json.getInt("code"))
    }

    @Test
    fun silentConnectionDoesNotHoldUpOtherRequests() {
        // The open socket sends nothing; the request below must still be answered within the 10 s
        // read timeout.
        Socket("127.0.0.1", 8482).use {                                // connects, sends nothing
            assertEquals(200, call("/web/app.js").status)
        }
    }
}
