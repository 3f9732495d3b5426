/*
 * Holds the global settings and builds them from a JSONObject in one call, with each missing key
 * falling back to its own fixed default.
 */
package com.garnevo.cniu.api

import org.json.JSONObject

/**
 * 全局配置。`parse` 从 JSONObject 读取，缺失字段使用默认值。
 */
data class OpenOut(
    val defaultMediation: String,
    val lingquMin: Double,
    val lingquMax: Double,
    val totalCount: Int,
    val resetHours: Int,
    val streamSize: Int,
    val pollIntervalMs: Int,
    val dialogCountdown: Int,
    val nativeShowSec: Int,
    val interstitialInterval: Int,
) {
    companion object {
        /**
         * Several JSON keys differ from the property names, so lingquMin reads "min" and
         * pollIntervalMs reads "poll_ms". An empty object yields "taku", 0.3, 2.0, 7, 24, 50,
         * 3000, 5, 15 and 60, in field order.
         */
        fun parse(o: JSONObject) = OpenOut(
            defaultMediation = o.optString("defaultMediation", "taku"),
            lingquMin = o.optDouble("min", 0.3),
            lingquMax = o.optDouble("max", 2.0),
            totalCount = o.optInt("total_count", 7),
            resetHours = o.optInt("reset_hours", 24),
            streamSize = o.optInt("stream_size", 50),
            pollIntervalMs = o.optInt("poll_ms", 3000),
            dialogCountdown = o.optInt("countdown", 5),
            nativeShowSec = o.optInt("native_show_sec", 15),
            interstitialInterval = o.optInt("interval_sec", 60),
        )
    }
}
