/*
 * Collects locale, SIM, battery, Bluetooth, screen, WiFi, install-age and hardware attributes into
 * the EnvBundle, but only once RiskSdk reports consent. Each probe sits in its own runCatching, so
 * a missing permission or failing service skips only that item. The crowding score reads back
 * battery_charging, which this method wrote earlier, and any cloud_phone or emulator labels
 * already on the bundle, so those steps must run before it. fillHardware runs last and adds the
 * hardware fingerprint through hw().
 */
package com.jalnenix.risk.detect

import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import com.jalnenix.risk.RiskSdk
import com.jalnenix.risk.model.EnvBundle
import java.util.Locale
import java.util.TimeZone

/**
 * 环境信息采集（区域 / 时区 / 电量 / WiFi / 拥挤度 / 硬件指纹等）。
 *
 * 采集内容：
 * - 设备静态属性：locale / timezone / 电量 / 拥挤度
 * - 硬件信息：cpu/mem/storage/screen/dpi/radio/bootloader/installer
 * 兼容：无权限时仅采集可得项。
 */
class EnvCollector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        // 合规门控：未授权前不采集环境数据
        if (!RiskSdk.consentGiven) return
        val app = ctx.app

        env.env("locale", Locale.getDefault().toString())
        env.env("timezone", TimeZone.getDefault().id)

        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        runCatching {
            tm?.simCountryIso?.takeIf { it.isNotBlank() }?.let { env.env("sim_country", it) }
        }

        // 电量 + 充电状态
        runCatching {
            val bi = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (bi != null) {
                val level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Multiplying before dividing keeps the integer result from truncating to zero:
                // level 45 with scale 50 gives 4500 / 50 = 90. The -1 defaults stop the write when
                // the intent lacks either extra.
                if (level >= 0 && scale > 0) env.env("battery_level", (level * 100) / scale)
                // 电池温度（单位 0.1°C）
                val temp = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
                // The value arrives in tenths of a degree, so 312 becomes 31.2. A missing extra
                // (-1) or a zero reading writes nothing.
                if (temp > 0) env.env("battery_temp", temp / 10.0)
                val status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                // The device counts as charging if the status is charging or full, or if any power
                // source is plugged in, even when the status says otherwise.
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL || plugged != 0
                // This is stored with hw rather than env because the crowding score below reads it
                // from env.hardware and compares it with "1".
                env.hw("battery_charging", if (charging) 1 else 0)
            }
        }

        // 蓝牙开关
        runCatching {
            val bt = BluetoothAdapter.getDefaultAdapter()
            bt?.let { env.env("bluetooth_on", if (it.isEnabled) 1 else 0) }
        }

        // 屏幕常亮风险
        val stayOn = runCatching {
            Settings.Global.getInt(app.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0)
        }.getOrDefault(0)
        val timeout = runCatching {
            Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        }.getOrDefault(60000)
        // The screen counts as always on if stay-on-while-plugged is set, or if the timeout is at
        // least 600000 ms (10 minutes). An unreadable setting falls back to 0 or 60000, which does
        // not count.
        val screenAlwaysOn = stayOn != 0 || timeout >= 10 * 60 * 1000
        env.env("screen_always_on", if (screenAlwaysOn) 1 else 0)

        // WiFi / 附近AP数
        runCatching {
            val wm = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wm?.let {
                val info: WifiInfo? = it.connectionInfo
                val bssid = info?.bssid.orEmpty()
                // The all-zero and 02:00:00:00:00:00 values are placeholders that Android returns
                // when the real BSSID is unavailable, so they are not recorded.
                if (bssid.isNotBlank() && bssid != "02:00:00:00:00:00" && !bssid.contains("00:00:00:00:00:00")) {
                    env.env("wifi_bssid", bssid)
                }
                // 周围 AP 数量（仅当有缓存扫描结果时；不主动发起扫描）
                val scanList = it.scanResults
                // Only results from an earlier scan are counted, so wifi_count is missing when
                // that list is empty.
                if (scanList != null && scanList.size > 0) {
                    env.env("wifi_count", scanList.size)
                }
            }
        }

        // 安装时长
        runCatching {
            val pi = app.packageManager.getPackageInfo(app.packageName, 0)
            if (pi.firstInstallTime > 0) {
                // Whole minutes since first install. coerceAtLeast(0) keeps the value from going
                // negative when the clock is earlier than the install time.
                val minute = (System.currentTimeMillis() - pi.firstInstallTime) / 60000
                env.env("install_minutes", minute.coerceAtLeast(0))
            }
        }

        // 拥挤度评分（简化）
        var crowd = 0
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensorCount = sm?.getSensorList(Sensor.TYPE_ALL)?.size ?: 0
        // If there is no sensor manager, the count is 0 and nothing is added.
        if (sensorCount in 1..3) crowd += 25
        if (runCatching { tm != null && tm.simState == TelephonyManager.SIM_STATE_ABSENT }.getOrDefault(false)) crowd += 20
        if (screenAlwaysOn) crowd += 25
        if (env.hardware["battery_charging"] == "1") crowd += 15
        if (env.labels.contains("cloud_phone") || env.labels.contains("emulator")) crowd += 30
        env.env("crowding_score", crowd.coerceAtMost(100))

        // ---- 硬件指纹 ----
        fillHardware(ctx, env)
    }

    private fun fillHardware(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        env.hw("cpu_cores", Runtime.getRuntime().availableProcessors())
        runCatching {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am?.getMemoryInfo(mi)
            // If the ActivityManager is null, mi stays unfilled and totalMem stays 0, so nothing
            // is written. 4294967296 bytes becomes 4096 MB.
            if (mi.totalMem > 0) env.hw("mem_total_mb", mi.totalMem / (1024 * 1024))
        }
        runCatching {
            val st = StatFs(app.filesDir.absolutePath)
            // The 1024L literals keep the arithmetic in Long, and the result is truncated to whole
            // GB.
            env.hw("storage_total_gb", st.totalBytes / (1024L * 1024 * 1024))
            env.hw("storage_avail_gb", st.availableBytes / (1024L * 1024 * 1024))
        }
        runCatching {
            val dm = app.resources.displayMetrics
            env.hw("screen", "${dm.widthPixels}x${dm.heightPixels}")
            env.hw("density_dpi", dm.densityDpi)
        }
        runCatching {
            val radio = Build.getRadioVersion()
            if (!radio.isNullOrBlank()) env.hw("radio", radio)
        }
        env.hw("bootloader", Build.BOOTLOADER)
        env.hw("build_fingerprint", Build.FINGERPRINT)
        // Writes a comma-joined list of supported ABIs, falling back to the single legacy CPU_ABI.
        env.hw("abi", Build.SUPPORTED_ABIS?.joinToString(",") ?: Build.CPU_ABI)
        runCatching {
            // On API 30 and above the installer comes from getInstallSourceInfo, and older
            // versions use the deprecated call. Both look up ctx.pkg, not app.packageName.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                app.packageManager.getInstallSourceInfo(ctx.pkg).installingPackageName
            else @Suppress("DEPRECATION") app.packageManager.getInstallerPackageName(ctx.pkg)
            if (!installer.isNullOrBlank()) env.hw("installer", installer)
        }
    }
}
