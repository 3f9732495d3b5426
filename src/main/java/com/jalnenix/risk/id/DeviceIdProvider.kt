/*
 * Gathers device identifiers and basic build details for risk checks, and returns blank
 * identifiers when RiskSdk.consentGiven is false. With consent, collect combines several sources:
 * a hashed Widevine ID from WidevineIdProvider, a filtered and hashed Android ID, a per-install
 * UUID kept in an app file through KeyStoreCrypto, and a hash of build properties. It then picks
 * one deviceId by a fixed order of preference and adds the first install time from the package
 * manager. Errors while reading the Android ID, the install file or the install time become empty
 * strings or zero.
 */
package com.jalnenix.risk.id

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.util.Hashes
import java.io.File
import java.util.UUID

object DeviceIdProvider {

    /**
     * Both paths in collect set gaid to an empty string. Brand, model, osVer and sdkInt come
     * straight from Build even without consent.
     */
    data class DeviceIds(
        val deviceId: String,
        val oaid: String,
        val gaid: String,
        val androidIdHash: String,
        val fingerprintHash: String,
        val installUuid: String,
        val widevineIdHash: String,
        val brand: String,
        val model: String,
        val osVer: String,
        val sdkInt: Int,
        val installTimeSec: Long
    )

    /**
     * File name under filesDir that holds the install UUID, either encrypted or plain.
     */
    private const val DID_FILE = "lt_did_v1"

    fun collect(app: Context, oaidOverride: String?): DeviceIds {
        // Without consent no identifier source is touched, so no install file is written and no
        // keystore key is created.
        if (!RiskSdk.consentGiven) {
            return DeviceIds(
                deviceId = "",
                oaid = "",
                gaid = "",
                androidIdHash = "",
                fingerprintHash = "",
                installUuid = "",
                widevineIdHash = "",
                brand = Build.BRAND ?: "",
                model = Build.MODEL ?: "",
                osVer = Build.VERSION.RELEASE ?: "",
                sdkInt = Build.VERSION.SDK_INT,
                installTimeSec = 0L
            )
        }

        val wv = WidevineIdProvider.getDeviceIdHash()

        val androidIdRaw = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Throwable) {
            ""
        }
        val androidIdLower = androidIdRaw.lowercase()
        // Rejects blank values, values shorter than eight characters and one fixed value. A
        // rejected ID gives an empty hash, but its raw text still feeds the fingerprint below.
        val androidIdValid = androidIdLower.isNotBlank() &&
            androidIdLower != "9774d56d682e549c" &&
            androidIdLower.length >= 8
        // The raw text is hashed, not the lowercased copy used for validation.
        val androidIdHash = if (androidIdValid) Hashes.sha256Hex(androidIdRaw) else ""

        val installUuid = loadOrCreateInstallUuid(app)

        // joinToString writes a null Build field as the text "null". Only the first 16 characters
        // of the Android ID are included.
        val fpMaterial = listOf(
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.PRODUCT,
            Build.BOARD,
            Build.HARDWARE,
            Build.FINGERPRINT,
            Build.BOOTLOADER,
            Build.VERSION.SDK_INT.toString(),
            androidIdRaw.take(16)
        ).joinToString("|")
        val fingerprintHash = Hashes.sha256Hex(fpMaterial)

        val oaidTrim = oaidOverride?.trim() ?: ""
        // Prefer Widevine, then OAID, then Android ID, then the per-install UUID
        val deviceId = when {
            // The prefix letter marks the source. A 64-character hash cut to 32 gives "W" plus 32
            // characters, and a UUID without its four hyphens gives "U" plus 32. The OAID is used
            // with no prefix and no length cap, while the oaid field is capped at 64.
            wv.isNotEmpty() -> "W" + wv.take(32)
            oaidTrim.isNotEmpty() -> oaidTrim
            androidIdHash.isNotEmpty() -> "A" + androidIdHash.take(32)
            else -> "U" + installUuid.replace("-", "")
        }

        val installTimeSec = try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // Milliseconds to whole seconds, so 12345 ms becomes 12.
            info.firstInstallTime / 1000L
        } catch (_: Throwable) {
            0L
        }

        return DeviceIds(
            deviceId = deviceId,
            oaid = oaidTrim.take(64),
            gaid = "",
            androidIdHash = androidIdHash,
            fingerprintHash = fingerprintHash,
            installUuid = installUuid,
            widevineIdHash = wv,
            brand = Build.BRAND ?: "",
            model = Build.MODEL ?: "",
            osVer = Build.VERSION.RELEASE ?: "",
            sdkInt = Build.VERSION.SDK_INT,
            installTimeSec = installTimeSec
        )
    }

    /**
     * Returns the stored ID when it decrypts or is a plain UUID; otherwise creates and saves a new
     * one. If a file operation throws, a fresh UUID is returned without being saved, so the ID
     * differs on every such call.
     */
    private fun loadOrCreateInstallUuid(app: Context): String {
        return try {
            val file = File(app.filesDir, DID_FILE)
            // A plain UUID, stored while the keystore was unavailable, is read back as it is. A blank
            // or unreadable file falls through, and a new UUID overwrites it.
            if (file.exists()) {
                val stored = file.readText(Charsets.UTF_8).trim()
                // If the keystore key is lost, old ciphertext neither decrypts nor parses as a
                // UUID, so a new ID replaces it.
                val plain = KeyStoreCrypto.decrypt(stored)
                    ?: stored.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
                if (!plain.isNullOrBlank()) return plain
            }
            val newId = UUID.randomUUID().toString()
            val enc = KeyStoreCrypto.encrypt(newId)
            // Falls back to storing the plain UUID when the keystore is unavailable
            if (enc != null) {
                file.writeText(enc, Charsets.UTF_8)
            } else {
                file.writeText(newId, Charsets.UTF_8)
            }
            newId
        } catch (_: Throwable) {
            UUID.randomUUID().toString()
        }
    }
}
