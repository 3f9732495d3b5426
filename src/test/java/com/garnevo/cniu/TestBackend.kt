package com.garnevo.cniu

import android.os.Looper
import backend.BackendServer
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdSdkConfig
import java.net.URI
import kotlinx.coroutines.Job
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The backend stand-in, started once in-process on the port that qxar.api.base names (surefire's argLine). */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start(URI(BuildConfig.API_BASE_URL).port) }
}

/** Runs the main looper, letting the app's real threads work, until [cond] holds. */
fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Objects outlive each test's App: with an arm ABI (GroMore stays off on x86), fetch the ad config
 * into an empty slot as a fresh process does, so the gateways this App registered get configured.
 */
fun configureAds() {
    TestBackend.server
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    settleAds()
    clearAdConfig()
    AdBootstrap.prefetch(RuntimeEnvironment.getApplication())
    idleUntil { listOf("gromore", "taku", "sigmob").all { AdManager.raw(it)!!.available } }
}

/** Empties AdSdkConfig's process-wide slot, as a fresh process has it. */
fun clearAdConfig() =
    AdSdkConfig::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)

/** Waits until every AdBootstrap job (config fetch, ad launches, reward reports) has finished and the main looper ran. */
fun settleAds() {
    idleUntil { AdBootstrap.scope.coroutineContext[Job]!!.children.none() }
    shadowOf(Looper.getMainLooper()).idle()
}
