/*
 * Checks three filesystem signs of extra trusted certificates and records them on the EnvBundle: a
 * non-empty user-added CA directory, a system CA directory with more than 200 entries, and either
 * of two module directories under /data/adb/modules. Both the first and third checks raise the
 * same user_ca label.
 */
package com.jalnenix.risk.detect

import com.jalnenix.risk.model.EnvBundle
import java.io.File

/** 用户证书 / 抓包代理 ca_cert。
 *  探测：用户凭据 CA 目录、/system 证书目录文件数异常、Magisk 证书覆盖模块。 */
class CaCertDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        // 用户安装 CA 目录 /data/misc/user/0/cacerts-added 非空
        val userCa = runCatching {
            val d = File("/data/misc/user/0/cacerts-added")
            // listFiles returns null when the directory cannot be listed, so an unreadable
            // directory counts as empty rather than as a hit.
            d.exists() && (d.listFiles()?.isNotEmpty() == true)
        }.getOrDefault(false)
        if (userCa) env.label("user_ca")

        // 系统证书目录文件数异常：多于 200 个视为异常，同时上报文件数
        val sysCount = runCatching { File("/system/etc/security/cacerts").listFiles()?.size ?: 0 }.getOrDefault(0)
        // Neither field is written at or below the threshold, so with 150 files both keys are
        // absent rather than 0.
        if (sysCount > 200) {
            env.env("sys_cert_anomaly", 1)
            env.env("sys_cert_count", sysCount)
        }
        // Magisk 证书覆盖模块
        val certModule = DetectCommons.exists("/data/adb/modules/magisk-trust-user-certs") ||
            DetectCommons.exists("/data/adb/modules/trust_user_certs")
        if (certModule) {
            env.label("user_ca")
            env.env("cert_overlay_module", 1)   // 仅命中时写入
        }
    }
}
