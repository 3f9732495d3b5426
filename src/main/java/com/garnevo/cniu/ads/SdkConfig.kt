/*
 * Turns a JSON payload into an ad configuration and picks a mediation and placement ID for a named
 * scene. parse collects app IDs and keys of enabled mediations, their debug flags and per-key
 * placement lists; resolve maps a scene through canonical and chooses among that key's placements.
 */
package com.garnevo.cniu.ads

import org.json.JSONObject

data class SdkConfig(
    val defaultMediation: String,
    val appIds: Map<String, String>,
    val appKeys: Map<String, String> = emptyMap(),
    val scenes: Map<String, List<PlacementCfg>>,
    val gromoreTest: Boolean = false,
    val takuTest: Boolean = false,
) {
    /** 按场景 + 偏好平台，选出本场景要用的 (mediation, placementId)。 */
    fun resolve(scene: String, prefer: String?): Pair<String, String>? {
        // The canonical key is tried first, then the raw name, so "daka" reads "reward" and only
        // uses "daka" when "reward" is absent.
        val key = canonical(scene)
        val pl = (scenes[key] ?: scenes[scene] ?: emptyList())
            .filter { it.placementId.isNotBlank() }
        if (pl.isEmpty()) return null
        // A preferred mediation beats weight; the first matching entry in list order is used.
        if (!prefer.isNullOrBlank()) pl.firstOrNull { it.mediation == prefer }
            ?.let { return it.mediation to it.placementId }
        // Otherwise the highest weight wins, and on ties maxByOrNull keeps the earliest, so
        // weights 100, 300, 300 pick the second entry.
        val best = pl.maxByOrNull { it.weight } ?: pl.first()
        return best.mediation to best.placementId
    }

    companion object {
        /**
         * 场景名 -> 远端 placements 的 key。
         * 远端用自己的语义 key（splash/banner/native/reward/interstitial...）。
         */
        fun canonical(scene: String): String = when (scene) {
            "open_screen" -> "splash"
            "daka", "hongbao", "diebao", "sign", "task", "red_box" -> "reward"
            "draw", "draw_all", "draw_task", "draw_diebao", "after_reward", "chaping" -> "interstitial"
            "dialog_banner" -> "banner"
            "dialog_native", "native_feed" -> "native"
            else -> scene
        }

        fun parse(data: JSONObject): SdkConfig {
            val appIds = HashMap<String, String>()
            val appKeys = HashMap<String, String>()
            var gromoreTest = false
            var takuTest = false
            data.optJSONObject("mediations")?.let { meds ->
                meds.keys().forEach { key ->
                    meds.optJSONObject(key)?.let { o ->
                        if (o.optBoolean("enabled", false)) {
                            // Only mediations with enabled set to true add an app ID or key, and
                            // blank values are skipped.
                            o.optString("appId", "").takeIf { it.isNotBlank() }?.let { appIds[key] = it }
                            o.optString("appKey", "").takeIf { it.isNotBlank() }?.let { appKeys[key] = it }
                        }
                    }
                }
                // Debug flags are read even when the mediation is disabled.
                meds.optJSONObject("gromore")?.let { gromoreTest = it.optBoolean("debug", false) }
                meds.optJSONObject("taku")?.let { takuTest = it.optBoolean("debug", false) }
            }
            val scenes = HashMap<String, List<PlacementCfg>>()
            data.optJSONObject("placements")?.let { pl ->
                pl.keys().forEach { scene ->
                    pl.optJSONArray(scene)?.let { arr ->
                        scenes[scene] = (0 until arr.length()).mapNotNull { i ->
                            arr.optJSONObject(i)?.let {
                                // A missing weight counts as 100, and missing mediation or
                                // placementId become empty strings.
                                PlacementCfg(
                                    mediation = it.optString("mediation", ""),
                                    placementId = it.optString("placementId", ""),
                                    weight = it.optInt("weight", 100),
                                )
                            }
                        }
                    }
                }
            }
            return SdkConfig(
                data.optString("defaultMediation", "taku"),
                appIds,
                appKeys,
                scenes,
                gromoreTest,
                takuTest,
            )
        }
    }
}
