/*
 * Probes the device for environment risk signals and returns each detected one as a short tag,
 * always in the order accessibility, devMode, root, vpn, emulator. The probes share no state and
 * can run in any order. The settings and connectivity probes catch every exception and report
 * false, so a failed probe simply leaves its tag out of the list.
 */
package com.garnevo.cniu.risk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

import java.io.File

object RiskDetector {
    /** 实测风险标记 */
    fun flags(ctx: Context): List<String> = buildList {
        if (isAccessibilityOn(ctx)) add("accessibility")
        if (isDevModeOn(ctx)) add("devMode")
        if (isRooted()) add("root")
        if (isVpn(ctx)) add("vpn")
        if (isEmulator()) add("emulator")
    }

    // 仅统计非系统服务：列表中含 talkback 或 com.android 时不计。
    private fun isAccessibilityOn(ctx: Context): Boolean = try {
        // Counts only when the global switch is 1 and the enabled-service string holds a component
        // name with '/' and no "talkback" or "com.android" anywhere, case-insensitively; so
        // "a.b/.S:com.google.android.marvin.talkback/.T" gives false, and a null string gives
        // false.
        Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1 &&
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?.let { list ->
                    list.contains('/') &&
                        !list.lowercase().contains("talkback") &&
                        !list.lowercase().contains("com.android")
                } == true
    } catch (_: Exception) { false }

    private fun isDevModeOn(ctx: Context): Boolean = try {
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    } catch (_: Exception) { false }

    /**
     * True if any one of these fixed su or Superuser paths exists; nothing else is checked.
     */
    internal fun isRooted(): Boolean = listOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/bin/su", "/su/bin/su"
    ).any { File(it).exists() }

    internal fun isVpn(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means no VPN.
        val net = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    } catch (_: Exception) { false }

    internal fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        // Any single substring match flags an emulator, e.g. a fingerprint that merely contains
        // "unknown".
        return fp.contains("generic") || fp.contains("unknown") ||
            model.contains("google_sdk") || model.contains("emulator") ||
            model.contains("android sdk") || product.contains("sdk_gphone") ||
            Build.HARDWARE.lowercase().let { it.contains("goldfish") || it.contains("ranchu") }
    }
}
