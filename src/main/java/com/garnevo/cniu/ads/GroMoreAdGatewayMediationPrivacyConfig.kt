/*
 * Returns fixed answers whatever the device or user state; both custom lists come back empty and
 * newly allocated on every call.
 */
package com.garnevo.cniu.ads

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig

import java.util.ArrayList

/** GroMore 聚合隐私配置：允许 OAID 与程序化推荐，不限制个性化广告。 */
internal class GroMoreAdGatewayMediationPrivacyConfig : IMediationPrivacyConfig {
    override fun isLimitPersonalAds(): Boolean = false
    override fun isProgrammaticRecommend(): Boolean = true
    override fun getCustomAppList(): List<String> = ArrayList()
    override fun isCanUseOaid(): Boolean = true
    override fun getCustomDevImeis(): List<String> = ArrayList()
}
