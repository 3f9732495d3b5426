/*
 * Robolectric test of the app's crash handler. It installs a recording default handler, starts
 * App, and feeds an exception straight to the handler now installed. It then checks that exactly
 * one crash log names the thread and the exception, and that the same exception reached the
 * recording handler.
 */
package com.garnevo.cniu

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppCrashTest {

    @Test
    fun uncaughtExceptionWritesCrashLogAndPassesItOn() {
        // Read before App starts; the value is unused.
        TestBackend.server
        val app = RuntimeEnvironment.getApplication() as App
        // The process-wide handler is saved here and restored in finally, so other tests keep
        // theirs.
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        try {
            // A recording handler stands for the system's; the app's start installs its own in front of it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
            app.onCreate()
            val boom = RuntimeException("boom")
            val thread = Thread(Runnable {}, "crashing-thread")

            // Called directly, so no thread actually dies during the test.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(thread, boom)

            val logs = File(app.getExternalFilesDir(null), "crash").listFiles()!!.filter { it.name.matches(Regex("crash_\\d+\\.log")) }
            assertEquals(1, logs.size)
            val text = logs[0].readText()
            assertTrue(text, text.contains("thread=crashing-thread") && text.contains("java.lang.RuntimeException: boom"))
            assertEquals(listOf<Throwable>(boom), passedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }
}
