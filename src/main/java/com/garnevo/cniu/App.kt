/*
 * Sets up the process when the app starts. A crash logger goes in first, then the foreground
 * Activity is tracked in a shared static field. Ad gateways follow: a mock fallback, then three
 * gateways loaded by reflection, then cached and fetched ad config. WeChat and risk modules come
 * last, each wrapped in runCatching so their failures only log. The companion exposes the App
 * instance and the current Activity to the rest of the code.
 */
package com.garnevo.cniu

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdGateway
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.MockAdGateway
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.risk.SceneRiskGate
import com.garnevo.cniu.wechat.WeChatLogin
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // 0) 最早安装崩溃捕获，把任何初始化阶段的异常落盘（见下）
        installCrashHandler()
        // Assigned before any later step runs, so code reached from those steps can read
        // App.instance; reading the lateinit field before onCreate throws.
        instance = this

        // Track the foreground Activity.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Set on both started and resumed, so an Activity that is visible but not yet resumed
            // already counts as current.
            override fun onActivityStarted(activity: Activity) { currentActivity = activity }
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // The identity check keeps a late stop from wiping a newer Activity. Example: A
                // opens B, B starts, then A stops; A !== B, so B stays current.
                if (currentActivity === activity) currentActivity = null
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }
        })

        // 1) 先注册兜底网关
        AdManager.init(MockAdGateway(this))
        // 2) 注册 GroMore（穿山甲）广告网关
        registerGroMoreIfSupported()
        // 3) 注册塔酷（TopOn）广告网关
        registerTakuIfSupported()
        // 4) 注册 Sigmob 广告网关
        registerSigmobIfSupported()
        // 5) 从本地缓存恢复广告配置
        AdBootstrap.warmFromCache(this)
        // 6) 拉取最新广告配置
        AdBootstrap.prefetch(this)
        // 7) 初始化微信 SDK
        runCatching { WeChatLogin.init(this) }
            .onFailure { Log.w(TAG, "微信SDK注册异常: ${it.message}") }
        // 8) 场景风控 + 朗泰尔风控初始化
        runCatching {
            // Both calls share one runCatching, so if attach throws, JalnenixRisk.init is
            // skipped.
            SceneRiskGate.attach(this)
            JalnenixRisk.init(this)
        }.onFailure { Log.w(TAG, "朗泰尔风控初始化调用异常: ${it.message}") }
    }

    private fun registerTakuIfSupported() {
        try {
            // If this class is absent from the build, forName throws ClassNotFoundException. The
            // catch logs it, and the mock gateway from AdManager.init stays in effect.
            val clazz = Class.forName("com.garnevo.cniu.ads.TopOnAdGateway")
            // The gateway class must have a public constructor taking exactly Application. A
            // missing constructor or a failed AdGateway cast is also caught below.
            val ctor = clazz.getConstructor(Application::class.java)
            val gw = ctor.newInstance(this) as AdGateway
            AdManager.register(gw)
            Log.i(TAG, "塔酷广告网关已注册（等待后台配置后初始化）")
        } catch (t: Throwable) {
            Log.e(TAG, "塔酷广告网关加载失败，使用兜底网关: ${t.message}", t)
        }
    }

    private fun registerGroMoreIfSupported() {
        try {
            // Same reflective pattern as registerTakuIfSupported; onCreate calls this one first,
            // before TopOn and Sigmob.
            val clazz = Class.forName("com.garnevo.cniu.ads.GroMoreAdGateway")
            val ctor = clazz.getConstructor(Application::class.java)
            val gw = ctor.newInstance(this) as AdGateway
            AdManager.register(gw)
            Log.i(TAG, "GroMore 广告网关已注册（等待后台配置后初始化）")
        } catch (t: Throwable) {
            Log.e(TAG, "GroMore 广告网关加载失败，使用兜底网关: ${t.message}", t)
        }
    }

    private fun registerSigmobIfSupported() {
        try {
            val clazz = Class.forName("com.garnevo.cniu.ads.SigmobAdGateway")
            val ctor = clazz.getConstructor(Application::class.java)
            val gw = ctor.newInstance(this) as AdGateway
            AdManager.register(gw)
            Log.i(TAG, "Sigmob 广告网关已注册（等待后台配置后初始化）")
        } catch (t: Throwable) {
            Log.e(TAG, "Sigmob 广告网关加载失败，使用兜底网关: ${t.message}", t)
        }
    }

    /**
     * 崩溃本地捕获器：未被捕获的异常写到应用外部存储的 `files/crash/crash_*.log`，
     * 然后交给原来的处理器。
     */
    private fun installCrashHandler() {
        // Captured before replacement so the new handler can chain to it, keeping the prior crash
        // behavior after the log is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                PrintWriter(sw).use { pw ->
                    pw.println("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}")
                    pw.println("model=${android.os.Build.MODEL} sdk=${android.os.Build.VERSION.SDK_INT} release=${android.os.Build.VERSION.RELEASE}")
                    pw.println("thread=${t.name}")
                    e.printStackTrace(pw)
                }
                val dir = File(getExternalFilesDir(null), "crash").apply { mkdirs() }
                // The millisecond timestamp gives each crash its own file under the crash
                // directory.
                val f = File(dir, "crash_${System.currentTimeMillis()}.log")
                f.writeText(sw.toString())
                Log.e(TAG, "崩溃日志已写入 ${f.absolutePath}", e)
            }
            previous?.uncaughtException(t, e)
        }
    }

    companion object {
        private const val TAG = "QxarApp"

        lateinit var instance: App
            private set

        // Foreground Activity, updated via Application.ActivityLifecycleCallbacks.
        @Volatile
        var currentActivity: Activity? = null
            private set
    }
}
