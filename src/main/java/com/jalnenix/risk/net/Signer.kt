package com.jalnenix.risk.net

import com.jalnenix.risk.model.RiskPayload
import com.jalnenix.risk.util.Hashes
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 请求签名：HMAC-SHA256(key = appKey)，签名串为 "k1=v1&k2=v2..."，按 params 的插入顺序，
 * 跳过 "sign" 与 null 值；Map / Collection 写成与上报 JSON 相同的 JSON 文本，其余取 toString()。
 */
object Signer {
    fun sign(params: Map<String, Any?>, appKey: String): String {
        val text = params.entries
            .filter { (k, v) -> k != "sign" && v != null }
            .joinToString("&") { (k, v) -> "$k=${valueText(k, v!!)}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Hashes.hex(mac.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Objects and arrays go through RiskPayload.toJsonObject, so the text matches the posted body. */
    private fun valueText(k: String, v: Any): String =
        if (v is Map<*, *> || v is Collection<*>) RiskPayload.toJsonObject(mapOf(k to v)).get(k).toString()
        else v.toString()
}
