/*
 * Combines three network signals into flags, labels and an additive soft-router score, then
 * records the default gateway. The signals are a configured proxy host, a network with VPN
 * transport, and a tunnel-like interface name. The VPN scan and the interface scan are each
 * wrapped in runCatching, so an exception leaves that flag false.
 */
package com.jalnenix.risk.detect

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.jalnenix.risk.model.EnvBundle
import java.net.NetworkInterface
import java.util.Collections

internal class ProxyVpnDetector : Detector {
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val cm = ctx.app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        val httpProxy = System.getProperty("http.proxyHost")
        val httpsProxy = System.getProperty("https.proxyHost")
        val sysProxyHost = cm?.defaultProxy?.host
        val proxySet = listOf(httpProxy, httpsProxy, sysProxyHost).any {
            !it.isNullOrBlank() && it != "0.0.0.0" && it != "null"
        }

        httpProxy?.takeIf { it.isNotBlank() }?.let { env.hw("http_proxy", it) }
        sysProxyHost?.takeIf { it.isNotBlank() }?.let { env.hw("sys_proxy", it) }

        // VPN 传输层 + 隧道接口，双证据
        var vpn = false
        runCatching {
            val all = cm?.allNetworks ?: emptyArray()
            for (n in all) {
                // cm is non-null here, because a null cm gives an empty array and the loop body
                // never runs.
                val nc: NetworkCapabilities = cm!!.getNetworkCapabilities(n) ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn = true
            }
        }

        var tunIface = false
        runCatching {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val n = ni.name?.lowercase() ?: ""
                // A name matches if it starts with tun, tap or ppp, or contains ipsec. One match
                // is enough.
                if (n.startsWith("tun") || n.startsWith("tap") || n.startsWith("ppp") || n.contains("ipsec")) tunIface = true
            }
        }

        // 软路由评分：代理45 VPN40 隧道接口20
        var soft = 0
        if (proxySet) soft += 45
        if (vpn) soft += 40
        if (tunIface) soft += 20
        env.env("proxy", if (proxySet) 1 else 0)
        // Either signal sets vpn, so a tunnel interface without VPN transport still counts.
        env.env("vpn", if (vpn || tunIface) 1 else 0)
        env.env("proxy_risk", if (proxySet || vpn || tunIface) 1 else 0)
        // The highest raw sum is 45+40+20=105, which the cap brings to 100. VPN plus a tunnel
        // interface alone gives 60.
        env.env("soft_router_score", soft.coerceAtMost(100))

        // 网关 IP，采集原始值
        DetectCommons.defaultGateway()?.let { env.env("gateway_ip", it) }

        if (proxySet) env.label("proxy")
        if (vpn || tunIface) env.label("vpn")
    }
}
