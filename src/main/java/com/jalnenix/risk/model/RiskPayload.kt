/*
 * Read-only wrapper over a key-value map that exposes its request_id, scene and device_id entries
 * as strings, each empty when absent or null, and serializes the map to JSON text.
 */
package com.jalnenix.risk.model

import org.json.JSONArray
import org.json.JSONObject

/** 风险信封数据包。 */
class RiskPayload internal constructor(private val map: Map<String, Any?>) {

    val requestId: String get() = map["request_id"]?.toString() ?: ""
    val scene: String get() = map["scene"]?.toString() ?: ""
    val deviceId: String get() = map["device_id"]?.toString() ?: ""

    fun asMap(): Map<String, Any?> = map

    fun toJson(): String = toJsonObject(map).toString()

    companion object {
        // Null becomes JSONObject.NULL so the key is kept rather than removed; nested maps recurse
        // into objects; collections become arrays with their elements put unchanged.
        internal fun toJsonObject(map: Map<String, Any?>): JSONObject {
            val o = JSONObject()
            for ((k, v) in map) {
                when (v) {
                    null -> o.put(k, JSONObject.NULL)
                    is Map<*, *> -> @Suppress("UNCHECKED_CAST") o.put(k, toJsonObject(v as Map<String, Any?>))
                    is Collection<*> -> {
                        val arr = JSONArray()
                        for (x in v) arr.put(x)
                        o.put(k, arr)
                    }
                    else -> o.put(k, v)
                }
            }
            return o
        }
    }
}
