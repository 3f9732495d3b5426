/*
 * Builds a JSON extra from the failure details and the gateway's testMode, then sends it through a
 * new ApiClient as an ad_client_error report. runCatching catches and drops any exception thrown
 * inside, and its result is unused.
 */
package com.garnevo.cniu.ads

import com.garnevo.cniu.api.ApiClient
import org.json.JSONObject

/**
 * 广告诊断上报，异常一律吞掉，不影响广告加载与回调。[scene] 为场景，
 * [placement] 为具体广告位 ID，[code] 为失败原因码，[msg] 为错误信息（为空时上报空串），[mediation] 为聚合名。
 * 通过 [ApiClient.reportAdError] 上报。
 */
internal suspend fun TopOnAdGateway.diagReport(scene: String, placement: String, code: String, msg: String?, mediation: String, adType: Int) {
    runCatching {
        val extra = JSONObject()
            .put("scene", scene)
            .put("placement", placement)
            .put("code", code)
            .put("msg", msg ?: "")
            .put("mediation", mediation)
            .put("testMode", testMode)
        val client = ApiClient(app.applicationContext)
        // 按广告位上报（placement 为空白时退回 scene）
        client.reportAdError("ad_client_error", adType, placement.ifBlank { scene }, extra)
    }
}
