/*
 * Snake_case string tags for risk conditions such as rooting, hook frameworks, emulators, cloning,
 * debugging, repackaging, network interception, mock location and tampering; internal, so only
 * this module can refer to them.
 */
package com.jalnenix.risk.model

/** 风险标签常量。 */
internal object Labels {
    const val ROOT = "root_status"
    const val MAGISK = "magisk"
    const val XPOSED = "xposed"
    const val LSPOSED = "lsposed"
    const val FRIDA = "frida"
    const val HOOK = "hook_detected"
    const val EMULATOR = "emulator"
    const val CLONE = "clone"
    const val DEBUGGER = "debugger"
    const val REPACKAGED = "repackaged"
    const val ALTERED = "altered"
    /**
     * Network conditions: VPN, proxy, user-installed CA certificate, DNS hijack and loopback
     * resolution.
     */
    const val VPN = "vpn"
    const val PROXY = "proxy"
    const val USER_CA = "user_ca"
    const val DNS_HIJACK = "dns_hijack"
    const val LOOPBACK_RESOLVE = "loopback_resolve"
    const val MOCK_LOCATION = "mock_location"
    const val MULTI_ACCOUNT = "multi_account"
    const val PRIVACY_SPACE = "privacy_space"
    const val CLOUD_PHONE = "cloud_phone"
    const val REGION_MISMATCH = "region_mismatch"
    const val PACKET_APP = "packet_app"
    const val ASN_MISMATCH = "asn_mismatch"
    const val CONFIG_TAMPERED = "config_tampered"
    /**
     * Integrity conditions: config tampering, sentinel hit, bad signature, bypassed anti-debugging
     * and WebView debugging.
     */
    const val SENTINEL_HIT = "sentinel_hit"
    const val SIGNATURE_BAD = "signature_bad"
    const val ANTI_DEBUG_BYPASSED = "anti_debug_bypassed"
    const val WEBVIEW_DEBUG = "webview_debug"
}
