package com.garnevo.cniu.ads

import com.garnevo.cniu.api.ApiClient

import org.json.JSONObject

/**
 * 客户端诊断：best-effort 上报一条广告报错到服务端。**绝不打断广告主流程**——上报在
 * 协程中用 runCatching 包裹，任何上报失败都吞掉。
 *
 * @param scene 业务场景码
 * @param placement GroMore 广告位 id（空则用场景码占位）
 * @param code SDK 错误码
 * @param msg SDK 错误描述
 * @param mediation 聚合名
 * @param adType 广告类型
 */
internal suspend fun GroMoreAdGateway.diagReport(
    scene: String,
    placement: String,
    code: String,
    msg: String?,
    mediation: String,
    adType: Int,
) {
    // Runs in the gateway's diagScope (IO), so the caller never waits; runCatching swallows any
    // failure, including JSON or network errors.
    runCatching {
        val extra = JSONObject()
            .put("scene", scene)
            .put("placement", placement)
            .put("code", code)
            .put("msg", msg.orEmpty())
            .put("mediation", mediation)
            .put("testMode", testMode)
        ApiClient(app.applicationContext).reportAdError(
            "ad_client_error",
            adType,
            placement.ifBlank { scene },
            extra,
        )
    }
}
