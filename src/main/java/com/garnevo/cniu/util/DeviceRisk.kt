/*
 * Small device readings for risk fields: root, emulator and VPN come from RiskDetector, and the
 * rest read system services and storage directly. Except storageGb, these direct readers return a
 * fixed value (false, -1 or 0) when reading throws.
 */
package com.garnevo.cniu.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.MediaStore
import android.telephony.TelephonyManager
import com.garnevo.cniu.risk.RiskDetector

/** getDeviceInfo 的风控特征字段；root / VPN / 模拟器判定沿用 [RiskDetector]。 */
object DeviceRisk {
    fun isRoot(): Boolean = RiskDetector.isRooted()
    fun isEmulator(): Boolean = RiskDetector.isEmulator()
    fun isVpn(ctx: Context): Boolean = RiskDetector.isVpn(ctx)

    /** 未插 SIM 卡（无电话服务也算）。 */
    fun noSim(ctx: Context): Boolean = try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A missing TelephonyManager counts as no SIM, while an exception reports a SIM as
        // present.
        tm == null || tm.simState == TelephonyManager.SIM_STATE_ABSENT
    } catch (_: Exception) { false }

    /** 电量百分比，读粘性电池广播；读不到为 -1。 */
    fun batteryPct(ctx: Context): Int = try {
        // With a null receiver, registerReceiver registers nothing and just returns the last
        // sticky battery intent.
        val bi = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = bi?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bi?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Level is scaled to percent, e.g. level 45 of scale 50 gives 90; integer division
        // truncates.
        if (level >= 0 && scale > 0) level * 100 / scale else -1
    } catch (_: Exception) { -1 }

    /** 数据分区总容量（GB）。 */
    fun storageGb(): Int = (android.os.Environment.getDataDirectory().totalSpace / 1024 / 1024 / 1024).toInt()

    /** 数据分区可用容量（GB）。 */
    fun unuseStorageGb(): Int = try {
        (android.os.Environment.getDataDirectory().freeSpace / 1024 / 1024 / 1024).toInt().coerceAtLeast(0)
    } catch (e: Exception) {
        // A failed read reports 0 GB free.
        0
    }

    /** 相册图片数；无权限 -1。 */
    fun imageCount(ctx: Context): Int {
        // Stays -1 when the query throws or returns no cursor; otherwise it is the row count.
        var n = -1
        try {
            ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID), null, null, null)?.use { n = it.count }
        } catch (e: Exception) { /* 无权限 -1 */ }
        return n
    }
}
