/*
 * Scores the running device for emulator or cloud-phone signs. Each Build property, file probe,
 * sensor count, ABI list and GL renderer check adds a fixed weight through the local hit helper.
 * The clamped total then decides the verdict, and the results are written into the EnvBundle as
 * env flags, hw values and labels.
 */
package com.jalnenix.risk.detect

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Build
import com.jalnenix.risk.model.EnvBundle

/**
 * 模拟器 / 云手机检测。逐信号加权打分，max 100；score >= 60 判定为模拟器。
 */
internal class EmulatorDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        var score = 0
        // hit changes the enclosing score, so weights only ever add, and a false condition leaves
        // score unchanged.
        fun hit(weight: Int, cond: Boolean) { if (cond) score += weight }

        val app = ctx.app
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val brand = Build.BRAND.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val device = Build.DEVICE.lowercase()

        // 1. Build 指纹 / 型号特征
        hit(35, fp.contains("generic") || fp.contains("unknown") ||
            fp.contains("sdk_gphone") || fp.contains("ranchu") || fp.contains("goldfish"))
        hit(30, Regex("(sdk|emulator|android sdk|nox|bluestacks|app_player|droid4x|andy|tencentmobilemanager)")
            .containsMatchIn(model))
        hit(25, Regex("(generic|genymotion|nox|bluestacks|vbox|sdk_google)").containsMatchIn(product) ||
            brand in listOf("generic", "unknown", "genymotion", "bluestacks", "nox") ||
            manufacturer in listOf("genymotion", "unknown", "bluestacks", "nox"))
        hit(30, hardware in listOf("goldfish", "ranchu", "vbox86", "ttvm", "nox") ||
            hardware.contains("vbox") || hardware.contains("ranchu") || hardware.contains("goldfish"))
        hit(20, board == "unknown" || board.contains("goldfish"))
        hit(20, device.contains("generic") || device.contains("goldfish") ||
            device.contains("ranchu") || device.contains("nox"))

        // 2. QEMU 设备节点 / cpuinfo / 模拟器文件
        hit(35, DetectCommons.exists("/dev/qemu_pipe") || DetectCommons.exists("/dev/goldfish_pipe") ||
            DetectCommons.exists("/dev/qemu_trace"))
        // The read is bounded by 8 * 1024, and an unreadable file becomes an empty string that
        // adds nothing.
        val cpu = DetectCommons.readText("/proc/cpuinfo", 8 * 1024)?.lowercase() ?: ""
        hit(30, cpu.contains("goldfish") || cpu.contains("ranchu") || cpu.contains("vbox"))
        hit(35, PackLists.EMU_FILES.any { DetectCommons.exists(it) })

        // 3. 基带版本为空或为通用值
        val radio = (try { Build.getRadioVersion() } catch (_: Throwable) { null } ?: "").lowercase()
        // A null or throwing getRadioVersion becomes an empty string, which counts as blank and
        // adds 10.
        hit(10, radio.isBlank() || radio.contains("generic") || radio.contains("unknown"))

        // 4. 传感器稀少（少于 4 个）
        val sensorCount = sensorCount(app)
        // A failed lookup returns -1, which lies outside 0..3, so an unknown sensor count adds
        // nothing.
        hit(15, sensorCount in 0..3)

        // 5. ABI 仅 x86（ARM 真机几乎都带 arm/arm64）
        val abis = Build.SUPPORTED_ABIS?.joinToString(",")?.lowercase() ?: ""
        // x86_64 also contains x86, so a list with only 64-bit x86 ABIs still hits.
        hit(10, abis.contains("x86") && !abis.contains("arm"))

        // 6. 软件渲染器（EGL 当前上下文的 GL_RENDERER，软件渲染多见于模拟器）
        val glRenderer = glRendererString()
        hit(30, glRenderer.contains("swiftshader", true) ||
            glRenderer.contains("llvmpipe", true) ||
            glRenderer.contains("softpipe", true) ||
            glRenderer.contains("mesa", true) ||
            glRenderer.contains("emulated", true))
        // The renderer is empty unless the calling thread has a current EGL context, in which case
        // this check adds nothing.
        if (glRenderer.isNotBlank()) env.hw("gl_renderer", glRenderer)

        // The weights sum to 325 when every signal hits, so this cap keeps the score within
        // 0..100.
        score = score.coerceIn(0, 100)

        // 云手机：命中任一已知云手机包名，或（评分 >= 70 且传感器极少）
        val cloudPkg = DetectCommons.anyPackageInstalled(app, PackLists.CLOUD_PHONE)
        // Example: a score of 75 with 2 sensors marks a cloud phone even without a matching
        // package, while a count of -1 never does.
        val cloudPhone = cloudPkg.isNotEmpty() ||
            (score >= 70 && sensorCount in 0..2)

        // Example: a generic fingerprint (35) plus ranchu hardware (30) gives 65, which reaches
        // 60.
        val isEmu = score >= 60
        // Both flags carry the same value, set to 1 by either the emulator verdict or the
        // cloud-phone verdict.
        env.env("simulator", if (isEmu || cloudPhone) 1 else 0)
        env.env("emulator", if (isEmu || cloudPhone) 1 else 0)
        env.env("emulator_score", score)
        env.hw("sensors_count", sensorCount)
        if (cloudPkg.isNotEmpty()) env.hw("cloud_pkg", cloudPkg.joinToString(","))
        if (cloudPhone) env.label("cloud_phone")
        if (isEmu) env.label("emulator")
    }

    private fun sensorCount(app: Context): Int = try {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sm?.getSensorList(Sensor.TYPE_ALL)?.size ?: -1
    } catch (_: Throwable) { -1 }

    /** 取当前线程 EGL 上下文的 GL_RENDERER（无 EGL 上下文或失败返回空）。 */
    private fun glRendererString(): String = try {
        val ctx = EGL14.eglGetCurrentContext()
        // A missing context yields an empty string before any GL call is made.
        if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) ""
        else GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
    } catch (_: Throwable) { "" }
}
