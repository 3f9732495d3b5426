package com.jalnenix.risk.core

/**
 * Thin Kotlin wrapper around the ltguard native library. Loaded lazily so a missing or
 * incompatible library falls back to safe defaults instead of crashing.
 */
object NativeGuard {
    @Volatile
    private var loaded = false

    fun ensureLoaded(): Boolean {
        if (loaded) return true
        synchronized(this) {
            // Rechecked under the lock so concurrent callers load the library once. A failed load
            // leaves loaded false, so later calls retry.
            if (loaded) return true
            return try {
                System.loadLibrary("ltguard")
                loaded = true
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    fun antiDebugBits(): Int {
        if (!ensureLoaded()) return 0
        return try {
            nativeAntiDebugBits()
        } catch (e: Throwable) {
            0
        }
    }

    fun buildKey(salt: String): String {
        if (!ensureLoaded()) return ""
        return try {
            nativeBuildKey(salt)
        } catch (e: Throwable) {
            ""
        }
    }

    /** Native signature check; passes when no expected hash is given, fails when the library can't be used. */
    fun verifySignature(actualSha256: String?, expectedSha256: String?): Boolean {
        if (expectedSha256.isNullOrBlank()) return true // no expected hash -> no native check
        // An unusable library fails the check rather than passing it.
        if (!ensureLoaded()) return false
        return try {
            // A null actual hash is passed as empty, since the native method takes a non-null
            // String.
            nativeVerifySignature(actualSha256 ?: "", expectedSha256)
        } catch (e: Throwable) {
            false
        }
    }

    // bits returned by antiDebugBits()
    const val BIT_TRACER = 1
    const val BIT_MAPS = 2
    const val BIT_COMM = 4
    const val BIT_PORT = 8
    const val BIT_INLINE_HOOK = 16

    private external fun nativeAntiDebugBits(): Int

    private external fun nativeBuildKey(salt: String): String

    private external fun nativeVerifySignature(actualHash: String, expectedHash: String): Boolean
}
