/*
 * Minimal HTTP client for the risk SDK. request() does one blocking exchange and folds every
 * outcome, exceptions included, into a Response. postJson runs it on a shared pool and passes that
 * Response to the callback, so the callback fires once per call whether or not the request worked.
 */
package com.jalnenix.risk.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** SDK 的 HTTP 通道（HttpURLConnection），GET 由 RemoteConfigManager 使用，POST 用于上报。 */
object HttpTransport {
    data class Response(val ok: Boolean, val code: Int, val body: String?)

    private val counter = AtomicInteger(0)
    /**
     * Cached pool: threads are created as needed and reused, and they are daemons named
     * lt-risk-http-N, so pending requests do not keep the JVM alive.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "lt-risk-http-" + counter.incrementAndGet()).apply { isDaemon = true }
    }

    /** 异步 POST JSON；callback 在后台线程回调。 */
    fun postJson(url: String, json: String, timeoutMs: Long, callback: (Response) -> Unit) {
        io.execute { callback(request("POST", url, json, timeoutMs)) }
    }

    /** 同步请求；body 非 null 时以 application/json 写出。 */
    internal fun request(method: String, url: String, body: String?, timeoutMs: Long): Response {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // The same Long timeout is used for both connect and read.
            conn.connectTimeout = timeoutMs.toInt()
            conn.readTimeout = timeoutMs.toInt()
            // A 3xx is not followed and yields ok = false.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "jalnenix-risk-android")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx statuses read the error stream, which may be null; the body is then null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
            }
            // ok is true only for 200 to 299, e.g. a 204 with an empty body.
            Response(ok = code in 200..299, code = code, body = text)
        } catch (e: Exception) {
            // Any failure, including a bad URL or a timeout, gives code -1 and no body.
            Response(ok = false, code = -1, body = null)
        } finally {
            conn?.disconnect()
        }
    }
}
