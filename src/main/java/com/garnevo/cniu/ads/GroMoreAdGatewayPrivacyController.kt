/*
 * Supplies constant answers to the ad SDK's device-permission queries; no answer depends on
 * runtime state or granted permissions, so changing consent means editing these overrides.
 */
package com.garnevo.cniu.ads

import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig

/**
 * csj 隐私开关：定位与短信关闭，其余开启；聚合隐私配置见 [GroMoreAdGatewayMediationPrivacyConfig]。
 */
internal class GroMoreAdGatewayPrivacyController : TTCustomController() {
    override fun isCanUseLocation(): Boolean = false
    override fun isCanUsePhoneState(): Boolean = true
    override fun isCanUseWifiState(): Boolean = true
    override fun isCanUseWriteExternal(): Boolean = true
    override fun isCanUseAndroidId(): Boolean = true
    override fun isCanUsePermissionRecordAudio(): Boolean = true
    override fun alist(): Boolean = true
    override fun isCanUseMessage(): Boolean = false
    /**
     * Builds a new mediation privacy config on every call rather than reusing one instance.
     */
    override fun getMediationPrivacyConfig(): IMediationPrivacyConfig =
        GroMoreAdGatewayMediationPrivacyConfig()
}
