package com.garnevo.cniu

import android.os.Looper
import backend.BackendServer
import java.net.URI
import org.robolectric.Shadows.shadowOf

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
