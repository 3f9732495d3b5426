/*
 * Holds the process-wide SdkConfig in a volatile field; resolve returns null until update runs.
 */
package com.garnevo.cniu.ads

/** 进程级当前广告配置。 */
object AdSdkConfig {
    @Volatile var current: SdkConfig? = null
        private set
    fun update(cfg: SdkConfig) { current = cfg }

    /** 按场景从当前配置解析槽位 (mediation, placementId) */
    fun resolve(scene: String, prefer: String?): Pair<String, String>? = current?.resolve(scene, prefer)
}
