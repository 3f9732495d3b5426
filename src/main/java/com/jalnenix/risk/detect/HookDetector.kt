/*
 * Scores the process for signs of hooking and instrumentation tools. It combines a native bitmask,
 * text scans of /proc/self/maps, live thread names, open descriptor targets, reflective class
 * lookups, installed manager packages and library files on disk. Each hit adds a fixed weight and
 * writes a label into the EnvBundle. Every probe catches its own exceptions, so a failed read
 * counts as no hit.
 */
package com.jalnenix.risk.detect

import com.jalnenix.risk.core.NativeGuard
import com.jalnenix.risk.model.EnvBundle
import java.io.File

// Frida / Xposed / LSPosed / Substrate / 任何 inline-hook 框架
class HookDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        var score = 0

        // 1) native bitmask 反调试返回
        val mask = NativeGuard.antiDebugBits()
        // Tests the three bits in 0x0E. Infix and binds tighter than !=, so this reads (mask and
        // 0x0E) != 0, and a mask of 0x04 alone adds 60.
        if (mask and 0x0E != 0) { env.label("frida"); score += 60 }
        // 2) /proc/self/maps frida 痕迹
        val maps = try { File("/proc/self/maps").readText() } catch (e: Throwable) { "" }
        // Lowercasing once lets every substring test ignore case. If the read failed, the empty
        // string matches nothing.
        val mapsLower = maps.lowercase()
        if (listOf("frida", "gum-js-loop", "gmaindbus", "gadget", "linjector",
                "re.frida.server", "pool-frida", "libgum", "frida-agent").any { mapsLower.contains(it) }) {
            env.label("frida"); score += 60
        }
        // 3) 线程名
        val threads = try {
            Thread.getAllStackTraces().keys.any { t ->
                val n = t.name?.lowercase() ?: ""
                n.contains("gum-js-loop") || n.contains("gmain") || n.contains("dbus") ||
                    n.contains("linjector") || n.contains("frida") || n.contains("pool-frida") ||
                    n.contains("gdbus") || n.contains("frida_agent_main")
            }
        } catch (e: Throwable) { false }
        if (threads) { env.label("frida"); score += 60 }
        // 4) /proc/self/fd 异常
        val fdHit = try {
            File("/proc/self/fd").listFiles()?.any { link ->
                val target = try { link.canonicalPath } catch (e: Throwable) { "" }
                target.contains("memfd:") || target.contains("/data/local/tmp") ||
                    target.contains("frida") || target.contains("gum")
            } ?: false
        } catch (e: Throwable) { false }
        if (fdHit) { env.label("frida"); score += 50 }
        // native inline-hook 位
        if (mask and NativeGuard.BIT_INLINE_HOOK != 0) { env.label("hook_detected"); score += 55 }
        // 5) Java 层 Xposed
        val xposed = try {
            Class.forName("de.robv.android.xposed.XposedBridge"); true
        } catch (e: Throwable) { false }
        val lsposed = try {
            Class.forName("org.lsposed.lspd.nativebridge.NativeAPI"); true
        } catch (e: Throwable) { false }
        val xposedPkgs = DetectCommons.anyPackageInstalled(app, setOf(
            "org.lsposed.manager", "org.meowcat.edxposed.manager",
            "com.solohsu.android.edxp.manager"))
        val xposedInstaller = DetectCommons.isPackageInstalled(app, "de.robv.android.xposed.installer")
        if (xposedPkgs.isNotEmpty() || lsposed) { env.label("lsposed"); score += 55 }
        if (xposed || xposedInstaller) { env.label("xposed"); score += 55 }
        // 6) Cydia Substrate
        val substrate = DetectCommons.exists("/system/lib/libsubstrate.so") ||
            DetectCommons.exists("/system/lib64/libsubstrate.so")
        if (substrate) { env.label("hook_detected"); score += 40 }

        // Several probes can fire together, so the raw sum can pass 100; for example, maps, thread
        // and fd hits give 170, which is stored as 100. Both branches write both keys, so readers
        // always find them.
        if (score > 0) {
            env.label("hook_detected")
            env.env("hook_detected", 1)
            env.env("hook_score", score.coerceAtMost(100))
        } else {
            env.env("hook_detected", 0)
            env.env("hook_score", 0)
        }
    }
}
