package com.jalnenix.risk.detect

import android.content.Context

/**
 * 一次风控采集周期共享的运行时上下文，传给各 [Detector]。
 *
 * @property app 宿主 Context
 * @property pkg 当前包名
 * @property expectedSignSha256 期望签名 sha256
 * @property deep 是否深度采集
 * @property sentinelDomain 哨兵域名，DNS 探测用
 */
class DetectContext(
    val app: Context,
    val pkg: String,
    val expectedSignSha256: String?,
    val deep: Boolean,
    val sentinelDomain: String?
)
