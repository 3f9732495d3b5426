/*
 * Maps a collection of detection labels to a score capped at 100, a RiskAction value and one
 * reason label, all against fixed label groups. The three methods do not share state, and action
 * takes its score as a separate argument.
 */
package com.jalnenix.risk.core

import com.jalnenix.risk.model.RiskAction

/** Local decision policy: groups labels into dimensions, scores and decides action. */
object LocalPolicy {

    /**
     * A label from any of these groups makes action return REJECT, whatever the score.
     */
    private val REJECT_GROUPS: List<Set<String>> = listOf(
        setOf("emulator", "cloud_phone"),
        setOf("frida", "xposed", "lsposed", "hook_detected"),
        setOf("repackaged", "signature_bad"),
        // any one of these triggers reject
        setOf("dns_hijack", "asn_mismatch", "sentinel_hit", "loopback_resolve"),
        setOf("config_tampered", "risk_domain_blackhole"),
    )
    /**
     * These are checked only after no reject group matched, and a hit returns CHALLENGE even for a
     * score under 40.
     */
    private val CHALLENGE_GROUPS: List<Set<String>> = listOf(
        setOf("clone", "multi_account", "privacy_space", "altered"),
        setOf("debugger", "anti_debug_bypassed", "webview_debug"),
        setOf("root_status", "magisk"),
        setOf("proxy", "vpn", "user_ca", "packet_app"),
        setOf("region_mismatch"),
        setOf("mock_location"),
    )
    // Points added once per group that has at least one matching label
    private val GROUP_SCORE: List<Pair<Set<String>, Int>> = listOf(
        setOf("emulator", "cloud_phone") to 50,
        setOf("frida", "xposed", "lsposed", "hook_detected") to 45,
        setOf("repackaged", "signature_bad") to 50,
        setOf("clone", "multi_account", "privacy_space", "altered") to 35,
        setOf("debugger", "anti_debug_bypassed", "webview_debug") to 30,
        setOf("root_status", "magisk") to 15,
        setOf("proxy", "vpn", "user_ca", "packet_app") to 35,
        setOf("dns_hijack", "asn_mismatch", "sentinel_hit", "loopback_resolve") to 80,
        setOf("region_mismatch") to 20,
        setOf("mock_location") to 40,
        setOf("config_tampered", "risk_domain_blackhole") to 40,
    )

    fun score(labels: Collection<String>): Int {
        val s = labels.toSet()
        // For example, frida, xposed and proxy count the hook group once (45) plus the proxy group
        // (35), giving 80.
        val total = GROUP_SCORE.sumOf { (g, pts) -> if (g.any { it in s }) pts else 0 }
        // For example, dns_hijack (80) plus emulator (50) gives 130, which is capped to 100.
        return total.coerceAtMost(100)
    }

    fun action(labels: Collection<String>, score: Int): String {
        val s = labels.toSet()
        if (REJECT_GROUPS.any { g -> g.any { it in s } }) return RiskAction.REJECT
        if (CHALLENGE_GROUPS.any { g -> g.any { it in s } }) return RiskAction.CHALLENGE
        // Every scored group is also a reject or challenge group, so a score from score() on these
        // same labels is 0 here. Other scores map as 0–39 to PASS, 40–69 to CHALLENGE and 70 or
        // more to REJECT.
        return when {
            score < 40 -> RiskAction.PASS
            score < 70 -> RiskAction.CHALLENGE
            else -> RiskAction.REJECT
        }
    }

    /** Picks the highest-priority label as the trigger reason. */
    fun reason(labels: Collection<String>): String {
        if (labels.isEmpty()) return ""
        val priority = listOf(
            "signature_bad", "repackaged", "cloud_phone", "emulator",
            "frida", "xposed", "lsposed", "hook_detected", "dns_hijack", "asn_mismatch", "sentinel_hit", "loopback_resolve", "config_tampered", "risk_domain_blackhole", "packet_app", "user_ca", "proxy", "vpn", "privacy_space", "clone", "debugger", "magisk", "root_status",
            "mock_location", "region_mismatch",
        )
        // For example, vpn and magisk give vpn, which comes earlier in the list. Labels not in the
        // list fall back to the collection's first element.
        return priority.firstOrNull { it in labels } ?: labels.first()
    }
}
