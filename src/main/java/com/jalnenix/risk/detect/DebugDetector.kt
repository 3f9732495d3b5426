/*
 * Combines a Java debugger check, a native tracer bit from NativeGuard and the app's debuggable
 * flag into debug_status. It records the ADB setting as debug_usb and adds the debugger label when
 * any of the three checks hits. Both env fields are always written, as 0 or 1.
 */
package com.jalnenix.risk.detect

import android.content.pm.ApplicationInfo
import android.os.Debug
import android.provider.Settings
import com.jalnenix.risk.core.NativeGuard
import com.jalnenix.risk.model.EnvBundle

/** 调试/ADB risk_signals。 */
class DebugDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        val javaDbg = Debug.isDebuggerConnected()
        val nativeFlags = NativeGuard.antiDebugBits()
        // Only BIT_TRACER is tested; other bits in the native mask are ignored here.
        val tracerPid = nativeFlags and NativeGuard.BIT_TRACER != 0
        val flagDbg = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        val statusVal = if (javaDbg || tracerPid || flagDbg) 1 else 0
        // If reading the setting throws, debug_usb is written as 0.
        val adb = runCatching {
            Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        }.getOrDefault(false)
        env.env("debug_status", statusVal) // Java 调试器 / TracerPid / 可调试标志任一命中即 1
        env.env("debug_usb", if (adb) 1 else 0)

        // Java 调试器连接、JNI 探测到 TracerPid 或应用带可调试标志，任一命中即记 label。
        if (javaDbg || tracerPid) env.label("debugger")
        if (flagDbg) env.label("debugger")
    }
}
