package com.jalnenix.risk.detect

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import com.jalnenix.risk.core.RemoteConfigManager
import com.jalnenix.risk.model.EnvBundle
import java.io.File
import java.net.InetAddress

/**
 * DNS 劫持与异常解析侦测。
 * - `dns_ips`：active 网络 LinkProperties 中的 DNS 服务器列表（明文录）。
 * - `private_dns_mode` / `private_dns`：Private DNS 模式与 server host（明文录）。
 * - `loopback_resolve`：DNS 服务器为 loopback（127.0.0.0/8、::1、0.0.0.0），或哨兵域名被解析到
 *   loopback / anylocal / 局域网地址。
 * - `dns_hijack`：/system/etc/hosts 含非标准条目、哨兵命中，或 hosts 检查域名被解析到本地 / 私网地址。
 * - `sentinel_hit`：deep=true 时解析哨兵域名 `ctx.sentinelDomain`，若结果为 loopback /
 *   anylocal / 局域网地址 → 三个相关标记同时置位。解析失败（NXDOMAIN / 超时）**不**视为命中。
 */
class DnsHijackDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        var dnsHijack = false
        var loopbackResolve = false
        var sentinelHit = false
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // active 网络 DNS 服务器列表（明文录）。
        // 先收集成 String 列表，再统一写入 bundle 并做 loopback 判定。
        val dnsList = ArrayList<String>()
        runCatching {
            val net = cm?.activeNetwork
            val lp = if (net != null) cm?.getLinkProperties(net) else null
            @Suppress("DEPRECATION")
            lp?.dnsServers?.forEach { dnsList.add(it.hostAddress ?: "") }
        }
        if (dnsList.isNotEmpty()) {
            // Blank entries come from DNS servers whose hostAddress was null.
            env.hw("dns_ips", dnsList.filter { it.isNotBlank() }.joinToString(","))
        }
        // DNS 服务器为 loopback 时记为 loopback_resolve。
        if (dnsList.any { isTrueLoopback(it) }) loopbackResolve = true
        // 私有 DNS 配置：settings.global 隐藏字段，未配置时 `private_dns_mode` 为 `off` 或缺省。
        val mode = runCatching {
            Settings.Global.getString(app.contentResolver, "private_dns_mode")
        }.getOrNull()
        val host = runCatching {
            Settings.Global.getString(app.contentResolver, "private_dns_specifier")
        }.getOrNull()
        // The mode is not recorded when it is "off".
        if (!mode.isNullOrBlank() && mode != "off") env.hw("private_dns_mode", mode)
        if (!host.isNullOrBlank()) env.hw("private_dns", host)
        // hosts 文件篡改检测：仅扫 /system/etc/hosts，不做 DNS 解析。
        if (hostsTampered()) dnsHijack = true
        // 哨兵探测：只在 ctx.deep=true 时跑，避免每次轻量采集都触发 DNS 查询。
        if (ctx.deep) {
            val sentinel = ctx.sentinelDomain
            if (!sentinel.isNullOrBlank()) {
                // 在 worker 线程限时（1s）解析，避免 InetAddress.getAllByName 阻塞调用线程；
                // 解析结果为 loopback / anylocal / 局域网 → 视作"DNS 指向内网/异常"。
                val hit = runCatching {
                    val box = booleanArrayOf(false)
                    val t = Thread {
                        box[0] = runCatching {
                            InetAddress.getAllByName(sentinel).any {
                                it.isLoopbackAddress || it.isAnyLocalAddress || it.isSiteLocalAddress
                            }
                        }.getOrDefault(false)
                    }.apply { isDaemon = true; name = "lt-risk-dns" }
                    // If the lookup has not finished within 1s, box[0] is still false, so a
                    // timeout counts as no hit. The daemon flag keeps a stuck lookup from holding
                    // up process exit.
                    t.start(); t.join(1000L); t.interrupt(); box[0]
                }.getOrDefault(false)
                if (hit) {
                    // A sentinel hit sets all three flags, even if the earlier checks found
                    // nothing.
                    sentinelHit = true; loopbackResolve = true; dnsHijack = true
                }
            }
        }
        // 远程配置开启时，把 hosts 检查域名（及哨兵域名）限时解析一遍，
        // 确认是否被解析到本地 / 私网地址。
        if (RemoteConfigManager.isHostsCheckEnabled()) {
            val domains = LinkedHashSet<String>()
            domains.addAll(RemoteConfigManager.hostsCheckDomains())
            // The LinkedHashSet drops a sentinel already in the configured list and keeps config
            // order, so configured domains are resolved first within the budget.
            ctx.sentinelDomain?.takeIf { it.isNotBlank() }?.let { domains.add(it) }
            val hits = resolveToPrivate(domains.toList())
            if (hits.isNotEmpty()) {
                dnsHijack = true
                env.env("hosts_hijack", 1)
                env.env("hosts_hit_domains", hits.joinToString(","))
            }
        }
        // All three flags are always written as 0 or 1, but labels are only added for flags that
        // are set.
        env.env("dns_hijack", if (dnsHijack) 1 else 0)
        env.env("loopback_resolve", if (loopbackResolve) 1 else 0)
        env.env("sentinel_hit", if (sentinelHit) 1 else 0)
        if (dnsHijack) env.label("dns_hijack")
        if (loopbackResolve) env.label("loopback_resolve")
        if (sentinelHit) env.label("sentinel_hit")
    }

    /**
     * 当 IP 文本为 ::1、0.0.0.0 或以 127. 开头时返回 true；
     * 否则按 [InetAddress.getByName] 结果判断是否 loopback / anylocal，解析失败一律不算。
     */
    private fun isTrueLoopback(ip: String): Boolean {
        val s = ip.lowercase()
        if (s == "::1" || s == "0.0.0.0") return true
        if (s.startsWith("127.")) return true
        // 兜底走 InetAddress#isLoopbackAddress / isAnyLocalAddress
        return runCatching {
            val addr = InetAddress.getByName(ip)
            addr.isLoopbackAddress || addr.isAnyLocalAddress
        }.getOrDefault(false)
    }

    /**
     * 在 worker 线程限时解析一组 host，命中条件：解析后任意 IP 为 loopback / anylocal / 局域网私网段。
     * 返回预算内命中的 host 列表。
     * 解析失败（NXDOMAIN / 超时）**不**视为命中。
     */
    private fun resolveToPrivate(domains: List<String>, budgetMs: Long = 500L): List<String> {
        if (domains.isEmpty()) return emptyList()
        return runCatching {
            val hits = ArrayList<String>()
            val t = Thread {
                domains.forEach { d ->
                    runCatching {
                        InetAddress.getAllByName(d).forEach { ia ->
                            if (ia.isLoopbackAddress || ia.isAnyLocalAddress || ia.isSiteLocalAddress) {
                                // A domain with several private addresses is added once.
                                synchronized(hits) { if (!hits.contains(d)) hits.add(d) }
                            }
                        }
                    }
                }
            }.apply { isDaemon = true; name = "lt-risk-hosts" }
            // Only hosts that resolve within budgetMs are reported. Domains the worker has not
            // reached when the budget ends are silently skipped.
            t.start(); t.join(budgetMs); t.interrupt()
            // The copy is taken under the lock because the worker may still be appending after
            // join times out.
            synchronized(hits) { hits.toList() }
        }.getOrDefault(emptyList())
    }

    /**
     * 读 `/system/etc/hosts` 文件：
     *  - 仅扫本地文件，**不执行 DNS 解析**。
     *  - 不可读 / 读取失败一律返回 false（避免误报）。
     *
     * 每行去掉注释后按空白切分，首列之后的任一域名不在标准保留域名集合内即视作异常。
     */
    private fun hostsTampered(): Boolean = runCatching {
        val f = File("/system/etc/hosts")
        if (!f.canRead()) return@runCatching false
        // 标准保留域名，过滤掉典型 `127.0.0.1 localhost` 行。
        val defaultHosts = setOf("localhost","localhost.localdomain",
            "ip6-localhost","ip6-loopback","ip6-allnodes","ip6-allrouters","ip6-allhosts")
        f.readLines().forEach { raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isBlank()) return@forEach
            // tab / 多空格分隔，按任意空白切分。
            val parts = line.split(Regex("\\s+"))
            // A line with only an address and no host name is ignored.
            if (parts.size < 2) return@forEach
            parts.drop(1).forEach { h ->
                val host = h.lowercase()
                // Returns from the whole runCatching on the first non-standard host, so one such
                // entry makes the file count as tampered.
                if (host !in defaultHosts) return@runCatching true
            }
        }
        false
    }.getOrDefault(false)
}
