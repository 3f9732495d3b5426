/*
 * Adds weighted root indicators into one score and derives a root flag once the score reaches 30.
 * The indicators are su and Magisk paths, root manager packages, test-keys tags, busybox, a which
 * su result, overlay mounts naming root tools, permissive SELinux and tools left in
 * /data/local/tmp. The Magisk label is decided separately from the score.
 */
package com.jalnenix.risk.detect

import android.os.Build
import com.jalnenix.risk.model.EnvBundle

internal class RootDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        var score = 0

        val suFile = PackLists.SU_PATHS.any { DetectCommons.exists(it) }.also { if (it) score += 40 }
        val magiskFile = PackLists.MAGISK_PATHS.any { DetectCommons.exists(it) }.also { if (it) score += 40 }
        val rootPkg = DetectCommons.anyPackageInstalled(app, PackLists.ROOT_MANAGERS).also { if (it.isNotEmpty()) score += 35 }
        // Magisk is also inferred from any matched manager package whose name contains "magisk",
        // ignoring case.
        val magiskPkg = rootPkg.any { it.contains("magisk", true) }
        if (Build.TAGS?.lowercase()?.contains("test-keys") == true) score += 10
        if (DetectCommons.exists("/system/xbin/busybox") || DetectCommons.exists("/system/bin/busybox")) score += 20
        val whichSu = DetectCommons.cmdResult(arrayOf("which", "su"))?.contains("/su") == true
        if (whichSu) score += 40
        val overlayMount = runCatching {
            // If mountinfo cannot be read, it becomes an empty string, so the check is false.
            val s = DetectCommons.readText("/proc/self/mountinfo", 16384) ?: ""
            s.contains("overlay") && (s.contains("/su") || s.contains("magisk") || s.contains("kernelsu") || s.contains("apatch"))
        }.getOrDefault(false).also { if (it) score += 45 }
        val selinuxPermissive = runCatching {
            val s = DetectCommons.readText("/sys/fs/selinux/enforce", 8)
            s?.trim() == "0"
        }.getOrDefault(false).also { if (it) score += 25 }
        val tmpSu = DetectCommons.exists("/data/local/tmp/su") || DetectCommons.exists("/data/local/tmp/busybox")
        if (tmpSu) score += 30

        // Any single indicator worth 30 or more sets the flag alone. test-keys (10) plus busybox
        // (20) reaches exactly 30.
        val rooted = score >= 30
        env.env("root_status", if (rooted) 1 else 0)
        // The raw score can exceed 100, for example su file 40 + which su 40 + overlay 45 = 125,
        // so it is capped.
        env.env("root_score", score.coerceAtMost(100))
        if (magiskFile || magiskPkg) {
            env.label("magisk")
            env.hw("magisk", 1)
        }
        if (rooted) env.label("root_status")
    }
}
