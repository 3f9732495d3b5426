package com.garnevo.cniu

import android.os.Looper
import com.garnevo.cniu.login.LoginActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        // Up before App.onCreate, so its sdkConfig prefetch reaches the stand-in.
        @JvmStatic @BeforeClass fun backend() { TestBackend.server }
    }

    private fun splashReports() = TestBackend.server.records("secondary").count { it.optString("pos_code") == "splash" }

    /** Job 2: App start -> SplashActivity shows the splash ad through a gateway -> LoginActivity, splash finished. */
    @Test fun splashShowsAdThenOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        val before = splashReports()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(App.currentActivity === splash)

        // The splash waits on the main clock (config poll, 3 s minimum show), so advance it too.
        idleUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // The ad was really shown (its onShown report reached the stand-in), not skipped on an error.
        idleUntil { splashReports() > before }
    }
}
