/*
 * Builds the env object for login-data reports. It fills one EnvBundle from the two SDK detectors,
 * writes the network type and Wi-Fi state, then copies the bundle.env and bundle.hardware entries
 * in that order. A later key therefore overwrites an earlier one of the same name.
 */
package com.garnevo.cniu.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.jalnenix.risk.detect.DetectContext
import com.jalnenix.risk.detect.EnvCollector
import com.jalnenix.risk.detect.ProxyVpnDetector
import com.jalnenix.risk.model.EnvBundle
import org.json.JSONObject

/**
 * 登录数据上报用的网络环境：网络类型、Wi-Fi 开关，加上风控 SDK 的 [ProxyVpnDetector]（代理 / VPN / 网关）
 * 与 [EnvCollector]（Wi-Fi、时区、电量等，未获同意时不采）读到的项。阻塞读取，须在后台线程调用。
 */
object EnvInfoCollector {
    fun collect(ctx: Context): JSONObject {
        val app = ctx.applicationContext
        val bundle = EnvBundle()
        val dctx = DetectContext(app = app, pkg = app.packageName, expectedSignSha256 = null, deep = false, sentinelDomain = null)
        runCatching { ProxyVpnDetector().detect(dctx, bundle) }
        // Each detector is wrapped on its own, so one that throws still leaves the other's
        // entries.
        runCatching { EnvCollector().detect(dctx, bundle) }
        val o = JSONObject()
        o.put("network", networkType(app))
        // wifi_on is 1 or 0, and is left out when the Wi-Fi service is missing or throws.
        runCatching { (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.let { o.put("wifi_on", if (it.isWifiEnabled) 1 else 0) } }
        bundle.env.forEach { (k, v) -> o.put(k, v) }
        bundle.hardware.forEach { (k, v) -> o.put(k, v) }
        return o
    }

    /** 当前活动网络：wifi / cellular / ethernet / other，无网络为 none。 */
    private fun networkType(app: Context): String = try {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nc = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        when {
            // No active network or no capabilities gives none; any exception also gives none.
            nc == null -> "none"
            // Wi-Fi is tested first, so a network with several transports reports wifi.
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    } catch (_: Exception) { "none" }
}
