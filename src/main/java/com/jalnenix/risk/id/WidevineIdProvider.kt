/*
 * Reads the device-unique ID that MediaDrm reports for WIDEVINE_UUID, caches it for the process
 * and offers it raw or hashed. From API 28, the byte-array property is tried first and rendered as
 * hex; otherwise, or when it is empty, the string property is used. A failure logs a warning and
 * caches "", so later calls do not retry.
 */
package com.jalnenix.risk.id

import android.media.MediaDrm
import android.os.Build
import android.util.Log
import com.jalnenix.risk.util.Hashes
import java.util.UUID

object WidevineIdProvider {

    private val WIDEVINE_UUID: UUID = UUID(-1301668207276963122L, -6645017420763422227L)

    private const val TAG = "WidevineId"

    /**
     * Concurrent first calls may each query MediaDrm, and the last write wins.
     */
    @Volatile
    private var cached: String? = null

    fun getDeviceId(): String {
        val local = cached
        if (local != null) return local
        val value = try {
            obtainWidevineId()
        } catch (t: Throwable) {
            Log.w(TAG, "Widevine ID unavailable: ${t.message}")
            ""
        }
        cached = value
        return value
    }

    private fun obtainWidevineId(): String {
        val drm = MediaDrm(WIDEVINE_UUID)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val bytes: ByteArray = drm.getPropertyByteArray("deviceUniqueId")
                if (bytes.isNotEmpty()) {
                    // Each byte is masked to 0..255 and written as two hex digits, so byte -1
                    // becomes "ff".
                    return bytes.joinToString("") { b ->
                        "%02x".format(b.toInt() and 0xff)
                    }
                }
            }
            val str: String = drm.getPropertyString("deviceUniqueId")
            if (str.isNotBlank()) return str
            return ""
        } finally {
            // Runs even on the early returns above.
            drm.release()
        }
    }

    fun getDeviceIdHash(): String {
        val raw = getDeviceId()
        // A blank ID gives "", so DeviceIdProvider moves on to its next source.
        if (raw.isBlank()) return ""
        return Hashes.sha256Hex(raw)
    }
}
