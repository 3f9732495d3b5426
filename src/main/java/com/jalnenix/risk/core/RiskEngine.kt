/*
 * Assesses device risk for a scene and returns a signed result. evaluate moves the work onto a
 * pooled thread, where evaluateSync runs the detector list on a two-thread scan pool under a time
 * limit, scores the collected labels with LocalPolicy and builds an ordered, signed parameter map;
 * the result is posted to the main thread. If evaluation throws, fallback builds a payload without
 * detector data that rejects financial scenes and passes all others. report sends a result's
 * payload once the endpoint check passes. Separately, a self-rescheduling main-looper loop runs
 * the hook and debug detectors on the same scan pool and only logs what they find.
 */
package com.jalnenix.risk.core

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jalnenix.risk.RiskConfig
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.detect.CaCertDetector
import com.jalnenix.risk.detect.CloneDetector
import com.jalnenix.risk.detect.DebugDetector
import com.jalnenix.risk.detect.DetectContext
import com.jalnenix.risk.detect.Detector
import com.jalnenix.risk.detect.DnsHijackDetector
import com.jalnenix.risk.detect.EmulatorDetector
import com.jalnenix.risk.detect.EnvCollector
import com.jalnenix.risk.detect.HookDetector
import com.jalnenix.risk.detect.MockLocationDetector
import com.jalnenix.risk.detect.PacketAppDetector
import com.jalnenix.risk.detect.ProxyVpnDetector
import com.jalnenix.risk.detect.RepackageDetector
import com.jalnenix.risk.detect.RootDetector
import com.jalnenix.risk.id.DeviceIdProvider
import com.jalnenix.risk.model.EnvBundle
import com.jalnenix.risk.model.RiskAction
import com.jalnenix.risk.model.RiskPayload
import com.jalnenix.risk.model.RiskResult
import com.jalnenix.risk.net.HttpTransport
import com.jalnenix.risk.net.Signer
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Single orchestrator. Runs detector stack in dedicated thread pool, falls
 * back to fail-closed for financial scenes / fail-open for low-risk scenes
 * when anything inside goes wrong.
 */
object RiskEngine {

    /**
     * Numbers the evaluation threads so each one gets a distinct name.
     */
    private val counter = AtomicInteger(0)
    /**
     * Each evaluate call holds one of these threads while it blocks for up to timeoutMs on the
     * scan future, so concurrent calls grow the pool rather than queue.
     */
    private val outer: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "lt-risk-eval-${counter.incrementAndGet()}")
            .apply { isDaemon = true }
    }
    /**
     * Shared by evaluateSync scans and periodic ticks; with only two threads, a submitted scan can
     * wait in the queue, and that wait counts against the caller's timeout.
     */
    private val scanExecutor = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "lt-risk-scan").apply { isDaemon = true }
    }
    /**
     * Result callbacks and periodic ticks both run on the main looper through this handler.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    /**
     * Written by start and stop from any thread and read by ticks on the main thread, hence
     * volatile.
     */
    @Volatile private var periodicRunning: Boolean = false
    /**
     * Holds the Runnable of the current loop; a tick compares itself to it by identity to tell
     * whether it still belongs to the live loop.
     */
    @Volatile private var periodicJob: Runnable? = null

    // Detector stack — each isolated.
    private val detectors: List<Pair<String, Detector>> = listOf(
        "emulator" to EmulatorDetector(),
        "root" to RootDetector(),
        "hook" to HookDetector(),
        "debug" to DebugDetector(),
        "repackage" to RepackageDetector(),
        "clone" to CloneDetector(),
        "proxy_vpn" to ProxyVpnDetector(),
        "ca_cert" to CaCertDetector(),
        "packet_app" to PacketAppDetector(),
        "dns_hijack" to DnsHijackDetector(),
        "mock_location" to MockLocationDetector(),
        "env_collector" to EnvCollector(),
    )

    /**
     * Quick subset of detectors (Hook + Debug) run periodically on a background thread.
     */
    private val periodicDetectors = listOf(
        HookDetector(),
        DebugDetector(),
    )

    fun startPeriodicDetection(cfg: RiskConfig) {
        // Start is a no-op while running. Stop only clears the flag, and the pending tick returns
        // when it fires; so does a tick of an earlier loop once a new start has replaced it.
        if (periodicRunning) return
        periodicRunning = true

        val job = object : Runnable {
            override fun run() {
                if (!periodicRunning || periodicJob !== this) return

                // The interval is read again on every tick, so a remote change applies at the next
                // reschedule; a value of zero or less ends the loop and clears the flag, so a
                // later start can run again.
                val intervalSec = RemoteConfigManager.getScanIntervalSec()
                if (intervalSec <= 0) {
                    periodicRunning = false
                    return
                }

                // The scan is handed off and the tick reschedules without waiting for it, so scans
                // that take longer than the interval pile up on the scan pool.
                scanExecutor.execute {
                    val app = RiskSdk.appContext
                    // A fresh bundle on every tick, dropped afterwards; only its labels are
                    // logged.
                    val tmpBundle = EnvBundle()
                    val endpointHost = try {
                        Uri.parse(cfg.endpoint).host
                    } catch (_: Throwable) { null }
                    // deep is always false here, whereas evaluate lets its caller choose.
                    val dctx = DetectContext(
                        app = app,
                        pkg = app.packageName,
                        expectedSignSha256 = cfg.expectedSigningSha256,
                        deep = false,
                        sentinelDomain = endpointHost
                    )
                    // A throwing detector is ignored so that the other one still runs.
                    periodicDetectors.forEach { det ->
                        try { det.detect(dctx, tmpBundle) } catch (_: Throwable) {}
                    }
                    if (tmpBundle.labels.isNotEmpty()) {
                        Log.w("RiskEngine", "Periodic detection hit: ${tmpBundle.labels}")
                    }
                }

                // Reposting this same object keeps it identical to periodicJob; for example, an
                // interval of 30 gives a delay of 30000 ms.
                main.postDelayed(this, intervalSec * 1000L)
            }
        }
        // Set before posting, so the first tick passes the identity check.
        periodicJob = job
        // The first delay is at least one second; for example, an interval of 0 schedules a tick
        // after 1000 ms, and that tick then sees 0 and stops the loop.
        main.postDelayed(job, RemoteConfigManager.getScanIntervalSec().coerceAtLeast(1) * 1000L)
    }

    fun stopPeriodicDetection() {
        periodicRunning = false
    }

    fun evaluate(
        cfg: RiskConfig,
        scene: String,
        userId: Long,
        oaid: String?,
        deep: Boolean,
        callback: (RiskResult) -> Unit,
    ) {
        // An exception thrown by evaluateSync is replaced by fallback's result, so the callback
        // receives a result either way, on the main thread.
        outer.execute {
            val r = runCatching { evaluateSync(cfg, scene, userId, oaid, deep) }
                .getOrElse { fallback(cfg, scene, userId, oaid) }
            main.post { callback(r) }
        }
    }

    fun report(
        cfg: RiskConfig,
        result: RiskResult,
        callback: (RiskResult, Boolean) -> Unit,
    ) {
        // A rejected endpoint reports false right away on the calling thread, and no request is
        // made.
        if (!RiskConfig.validateEndpoint(cfg.endpoint)) {
            Log.w("RiskEngine", "Endpoint ${cfg.endpoint} not in allowlist, skipping report")
            callback(result, false)
            return
        }
        val url = cfg.apiUrl("/api/risk/event")
        // The body is the signed params map of the result as JSON; resp.ok becomes the boolean
        // handed to the callback.
        HttpTransport.postJson(url, result.bundle.toJson(), timeoutMs = cfg.timeoutMs) { resp ->
            callback(result, resp.ok)
        }
    }

    private fun evaluateSync(
        cfg: RiskConfig,
        scene: String,
        userId: Long,
        oaid: String?,
        deep: Boolean,
    ): RiskResult {
        val app = RiskSdk.appContext
        // Refresh remote config if needed.
        RemoteConfigManager.refreshIfNeeded(cfg)
        val ids = DeviceIdProvider.collect(app, oaid)
        val envBundle = EnvBundle()

        // An endpoint that cannot be parsed gives a null sentinel domain instead of an error.
        val endpointHost = runCatching { Uri.parse(cfg.endpoint).host }.getOrNull()
        val dctx = DetectContext(
            app = app,
            pkg = app.packageName,
            expectedSignSha256 = cfg.expectedSigningSha256,
            deep = deep,
            sentinelDomain = endpointHost,
        )

        // Shared between this thread and the scan thread; once set, later detectors skip their
        // work.
        val stopped = AtomicBoolean(false)
        val future = scanExecutor.submit(Callable {
            detectors.forEach { (name, det) ->
                if (RemoteConfigManager.isDetectorEnabled(name)) {
                    // A throwing detector does not stop the rest. Detectors disabled by remote
                    // config are skipped, and so is every detector once the caller has stopped
                    // the scan. Each runs under the bundle's lock.
                    synchronized(envBundle) { if (!stopped.get()) runCatching { det.detect(dctx, envBundle) } }
                }
            }
        })
        try {
            // The limit covers both the time queued and the scan itself; on timeout or any other
            // error, whatever labels were collected by then are still used.
            future.get(cfg.timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Detectors swallow the interrupt, so this flag stops the scan. It is set first, as the
            // interrupted detector may return at once. Taking the lock below waits for the detector
            // still running; after that nothing writes to the bundle.
            stopped.set(true)
            future.cancel(true)
        } catch (_: Throwable) { /* swallow */ }

        // Sorting gives a stable order, for example emulator and root in any detection order
        // always yield emulator, root.
        val labels = synchronized(envBundle) { envBundle.labels.toList().sorted() }
        val score = LocalPolicy.score(labels)
        val action = LocalPolicy.action(labels, score)
        val reason = LocalPolicy.reason(labels)

        // The request id is rk_ followed by the 32 hex digits of a UUID with its dashes removed.
        val requestId = "rk_" + UUID.randomUUID().toString().replace("-", "")
        val nonce = UUID.randomUUID().toString().replace("-", "")

        // LinkedHashMap keeps the keys in the order they are added below.
        val params = LinkedHashMap<String, Any?>()
        params["request_id"] = requestId
        params["app_id"] = cfg.appId
        params["key_ver"] = cfg.keyVer
        params["device_id"] = ids.deviceId
        params["user_id"] = userId
        params["scene"] = scene
        params["client_score"] = score
        // When there are no labels the key is left out, while fallback always writes an empty
        // string.
        if (labels.isNotEmpty()) {
            params["labels"] = labels.joinToString(",")
        }
        params["sdk_ver"] = RiskSdk.SDK_VERSION
        params["nonce"] = nonce
        params["ts"] = System.currentTimeMillis()
        params["oaid"] = ids.oaid
        params["gaid"] = ids.gaid
        params["android_id_hash"] = ids.androidIdHash
        params["fingerprint_hash"] = ids.fingerprintHash
        params["widevine_id_hash"] = ids.widevineIdHash
        params["brand"] = ids.brand
        params["model"] = ids.model
        params["os_ver"] = ids.osVer
        params["sdk_int"] = ids.sdkInt
        params["install_time"] = ids.installTimeSec
        // Copies, so the payload keeps its own maps.
        params["env"] = LinkedHashMap(envBundle.env)
        params["hardware"] = LinkedHashMap(envBundle.hardware)

        // The signature is computed over every key added above and is itself added afterwards, so
        // it is not part of its own input.
        val sign = Signer.sign(params, cfg.appKey)
        params["sign"] = sign

        return RiskResult(
            action = action,
            score = score,
            labels = labels,
            requestId = requestId,
            reason = reason,
            bundle = RiskPayload(params),
        )
    }

    /**
     * Fail-closed for financial scenes, fail-open otherwise.
     */
    private fun fallback(cfg: RiskConfig, scene: String, userId: Long, oaid: String?): RiskResult {
        // The match ignores case, so withdraw and Withdraw both count as financial.
        val financial = scene.uppercase() in setOf("WITHDRAW", "BIND_PAY", "REWARD", "PAY")
        // If the app context cannot be obtained, ids stays null and every device field below falls
        // back to a default.
        val app = runCatching { RiskSdk.appContext }.getOrNull()
        val ids = app?.let { runCatching { DeviceIdProvider.collect(it, oaid) }.getOrNull() }

        val requestId = "rk_" + UUID.randomUUID().toString().replace("-", "")
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val params = LinkedHashMap<String, Any?>()
        params["request_id"] = requestId
        params["app_id"] = cfg.appId
        params["key_ver"] = cfg.keyVer
        // Without ids the device id is U plus this call's nonce, so it differs on every fallback.
        params["device_id"] = ids?.deviceId ?: "U$nonce"
        params["user_id"] = userId
        params["scene"] = scene
        params["client_score"] = if (financial) 100 else 0
        params["labels"] = ""
        params["sdk_ver"] = RiskSdk.SDK_VERSION
        params["nonce"] = nonce
        params["ts"] = System.currentTimeMillis()
        params["oaid"] = ids?.oaid ?: ""
        params["gaid"] = ""
        params["android_id_hash"] = ids?.androidIdHash ?: ""
        params["fingerprint_hash"] = ids?.fingerprintHash ?: ""
        params["widevine_id_hash"] = ids?.widevineIdHash ?: ""
        params["brand"] = ids?.brand ?: ""
        params["model"] = ids?.model ?: ""
        params["os_ver"] = ids?.osVer ?: ""
        params["sdk_int"] = ids?.sdkInt ?: 0
        params["install_time"] = ids?.installTimeSec ?: 0L
        params["env"] = emptyMap<String, Any>()
        params["hardware"] = emptyMap<String, Any>()
        // A signing failure leaves an empty signature instead of throwing out of fallback.
        val sign = runCatching { Signer.sign(params, cfg.appKey) }.getOrDefault("")
        params["sign"] = sign

        // Financial scenes get REJECT with score 100, which matches the client_score written
        // above; all other scenes get PASS with score 0.
        return if (financial) {
            RiskResult(
                action = RiskAction.REJECT,
                score = 100,
                labels = emptyList(),
                requestId = requestId,
                reason = "risk_engine_error_fail_closed",
                bundle = RiskPayload(params),
            )
        } else {
            RiskResult(
                action = RiskAction.PASS,
                score = 0,
                labels = emptyList(),
                requestId = requestId,
                reason = "risk_engine_error_fail_open",
                bundle = RiskPayload(params),
            )
        }
    }

}
