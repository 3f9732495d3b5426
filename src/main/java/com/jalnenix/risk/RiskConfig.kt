/*
 * Holds the risk SDK's startup settings and builds request URLs from endpoint. apiUrl joins
 * endpoint and path with exactly one slash and puts the path in the r query value.
 * validateEndpoint is a static check that constructing a RiskConfig does not run. It accepts any
 * parsable URL in debug builds and otherwise only exact host matches.
 */
package com.jalnenix.risk

import java.net.URL

/**
 * 风控 SDK 初始化配置
 *
 * 【域名白名单】
 * endpoint 的域名必须在 [ALLOWED_DOMAINS] 中（调试构建除外）。
 */
data class RiskConfig(
    /** AppID */
    val appId: String,
    /** AppKey */
    val appKey: String,
    /** SDK 请求地址，必须是下面 [ALLOWED_DOMAINS] 中的一个 */
    val endpoint: String,
    /** AppKey 版本号，默认 1 */
    val keyVer: String = "1",
    /** 环境标识，默认 prod */
    val env: String = "prod",
    /** 初始化后是否自动采集一次，默认 true */
    val collectOnStart: Boolean = true,
    /** 超时毫秒数，默认 1500ms */
    val timeoutMs: Long = 1500L,
    /** 期望的签名证书 SHA-256（可选） */
    val expectedSigningSha256: String? = null,
) {
    /**
     * 拼接接口完整地址：{endpoint}/index.php?r={path}[&query]
     */
    fun apiUrl(path: String, query: String? = null): String {
        val base = endpoint.trimEnd('/')
        val p = if (path.startsWith("/")) path else "/$path"
        // A null or blank query adds nothing, so the URL never ends in a stray "&".
        val q = if (query.isNullOrBlank()) "" else "&$query"
        return "$base/index.php?r=$p$q"
    }

    companion object {
        /**
         * 允许使用的域名白名单，仅用于校验 endpoint
         */
        private val ALLOWED_DOMAINS = setOf(
            "host-a.example",
            "host-b.example",
            "host-c.example",
            "host-d.example",
            "host-e.example",
            "host-f.example",
        )

        /**
         * 校验 endpoint 是否在白名单内。
         * 调试构建放行所有域名，正式版本严格校验。
         */
        fun validateEndpoint(endpoint: String): Boolean {
            val host = try {
                // The host is compared as an exact string, so a subdomain of a listed host does
                // not match, and a port does not affect the result.
                URL(endpoint).host
            } catch (_: Exception) {
                // Parsing runs before the debug check, so a malformed endpoint is rejected even in
                // debug builds.
                return false
            }

            // 调试模式放行
            if (isDebugBuild()) return true

            // 正式版本白名单校验
            return host in ALLOWED_DOMAINS
        }

        /**
         * 通过反射读取 BuildConfig.DEBUG 判断是否为调试构建，读取失败视为正式构建。
         */
        private fun isDebugBuild(): Boolean {
            return try {
                // If the class or field is missing, the catch returns false and the whitelist
                // applies.
                val cls = Class.forName("com.jalnenix.risk.BuildConfig")
                cls.getField("DEBUG").getBoolean(null)
            } catch (_: Exception) {
                false
            }
        }
    }
}
