/*
 * Exposes native Android functions to the page in the WebView through @JavascriptInterface
 * methods, and answers by evaluating JavaScript that calls named window functions. Bridge calls
 * arrive off the main thread, so anything that touches views or the activity is posted with
 * runOnUiThread. Results go back through eval, callJsString (argument quoted as a JS string) or
 * callJsRaw (argument inserted as written). Three volatile flags, dialogShowing, drawShowing and
 * rewardShowing, act as a shared gate: reward videos, insert videos, banner and native loads, and
 * the reward dialog are refused while any flag is set. Ad flows run AdBootstrap.launchWithConfig
 * and then showReward or showInsert; sign-in and clock-in then report the reward, POST to the
 * loopback server with the jwt held in LocalHttpServer, and emit a uni event so the page
 * refreshes.
 */
package com.garnevo.cniu.bridge

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.zxing.EncodeHintType
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.hongbao.HongbaoState
import com.garnevo.cniu.ui.RewardDialog
import com.garnevo.cniu.ui.RewardLoadingDialog
import com.garnevo.cniu.util.DeviceRisk
import com.garnevo.cniu.util.LocationHelper
import com.garnevo.cniu.web.LocalHttpServer

import java.io.File
import java.util.HashMap

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 供 WebView 调用的 JS Bridge 安卓端实现。
 */
class AndroidBridge(internal val activity: Activity, private val webView: WebView) {
    /**
     * Resolves to the application context on every read; clipboard, package, settings and toast
     * calls use it, while the dialogs below are built on activity.
     */
    private val ctx: Context get() = activity.applicationContext
    /**
     * Base of the loopback HTTP server; postLocal appends paths such as /api/sign/do after
     * trimming any trailing slash.
     */
    private val localBase = "http://127.0.0.1:8482"

    /** 原生激励对话框显示中；为 true 时广告与弹窗请求被拦截。 */
    @Volatile var dialogShowing = false
    /** 插屏视频播放中（互斥门，防止多个广告叠出）。 */
    @Volatile var drawShowing = false
    /** 激励视频播放中。 */
    @Volatile var rewardShowing = false
    companion object { private const val TAG = "AndroidBridge" }
    /** 「正在加载中」蒙版，留引用以便广告回调时关闭。 */
    private var rewardLoading: RewardLoadingDialog? = null

    /**
     * Written by the pre_* calls below with the scene the page announces before it plays an ad.
     */
    private var preparedScene: String = "hongbao"

    /**
     * Maps a page path to a scene by substring, and the first match in the listed order wins:
     * "/pages/diebao/task" yields diebao because diebao is tested before task, and "/pages/daka"
     * yields task. A null or unmatched path yields hongbao.
     */
    private fun sceneOf(page: String?): String {
        val p = page ?: ""
        return when {
            p.contains("diebao") -> "diebao"
            p.contains("task") || p.contains("daka") -> "task"
            p.contains("draw") -> "draw"
            else -> "hongbao"
        }
    }
    /**
     * Each pre_* entry only records a scene; it starts no ad and ignores its arguments.
     */
    @JavascriptInterface fun pre_showad(userId: String?, extra: String?) { preparedScene = "hongbao" }
    @JavascriptInterface fun pre_showad_task(userId: String?, extra: String?) { preparedScene = "task" }
    @JavascriptInterface fun pre_showad_diebao(userId: String?, extra: String?) { preparedScene = "diebao" }
    @JavascriptInterface fun pre_show_draw_ad() { preparedScene = "draw" }
    @JavascriptInterface fun pre_show_draw_adks() { preparedScene = "draw" }

    /**
     * Expects {"token":"..."}; a missing or empty token leaves the stored jwt as it is, and
     * malformed JSON is logged and dropped. The token goes both to LocalHttpServer.jwt, which
     * postLocal sends as headers, and to the page's localStorage, with JSONObject.quote escaping
     * it into a JS string literal.
     */
    @JavascriptInterface fun setToken(json: String?) {
        try {
            val o = JSONObject(json ?: "{}")
            val t = o.optString("token", "")
            if (t.isNotEmpty()) {
                LocalHttpServer.jwt = t
                eval("try{localStorage.setItem('jwt',${JSONObject.quote(t)});}catch(e){}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "setToken: ${e.message}")
        }
    }

    /**
     * Returns whatever setToken last stored, and an empty string after outlogin.
     */
    @JavascriptInterface fun get_token(): String = LocalHttpServer.jwt

    /**
     * Clears the native jwt first, then removes jwt and user_info from localStorage and relaunches
     * the page stack at the login route.
     */
    @JavascriptInterface fun outlogin() {
        LocalHttpServer.jwt = ""
        eval("try{localStorage.removeItem('jwt');localStorage.removeItem('user_info');uni.reLaunch({url:'/pages/public/login/index'});}catch(e){}")
    }

    /**
     * Both JS names feed the same handler, so either spelling updates the coin display.
     */
    @JavascriptInterface fun setUseInfo(json: String?) = applyUserInfo(json)
    @JavascriptInterface fun userInfo(json: String?) = applyUserInfo(json)
    private fun applyUserInfo(json: String?) {
        try {
            val o = JSONObject(json ?: "{}")
            // customCoinsText wins over coins: {"coins":"12"} shows 12, while
            // {"customCoinsText":"1.2万","coins":"12000"} shows 1.2万. If both are empty, nothing
            // changes.
            val coins = o.optString("customCoinsText", "").ifEmpty { o.optString("coins", "") }
            // hbSetCoins touches native views, so it runs on the UI thread; nothing happens when
            // the host is not MainActivity.
            if (coins.isNotEmpty()) activity.runOnUiThread { (activity as? MainActivity)?.hbSetCoins(coins) }
        } catch (e: Exception) {
            Log.w(TAG, "userInfo: ${e.message}")
        }
    }

    @JavascriptInterface fun aliLogin(): String = ""
    @JavascriptInterface fun qqLogin(): String = ""
    @JavascriptInterface fun getAppOpenid(): String = ""
    @JavascriptInterface fun getAppOpenCode(): String = ""

    /**
     * Returns ANDROID_ID, or an empty string when the provider returns null.
     */
    @JavascriptInterface fun getAndroidId(): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    @JavascriptInterface fun getOaid(): String = ""

    /**
     * Has no return value. It builds a JSON snapshot of build, screen and DeviceRisk values and
     * delivers it later to window.getDeviceInfocallback.
     */
    @JavascriptInterface fun getDeviceInfo() {
        val dm = activity.resources.displayMetrics
        val r = DeviceRisk // 风控特征
        // windowWidth and windowHeight are pixels divided by density and truncated, so a 1080 px
        // width at density 2.75 gives 392. The emulator flag is sent under two key casings and the
        // Android ID under device_id and deviceId, so the page finds them under either spelling.
        val json = JSONObject()
            .put("SDK", Build.VERSION.SDK_INT)
            .put("brand", Build.BRAND ?: "")
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("board", Build.BOARD ?: "")
            .put("model", Build.MODEL ?: "")
            .put("system", "Android ${Build.VERSION.RELEASE}")
            .put("systemVersion", Build.VERSION.RELEASE ?: "")
            .put("platform", "android")
            .put("version", BuildConfig.VERSION_NAME)
            .put("appVersion", BuildConfig.APP_VERSION)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("appName", BuildConfig.APP_NAME)
            .put("device_id", getAndroidId())
            .put("deviceId", getAndroidId())
            .put("screenWidth", dm.widthPixels)
            .put("screenHeight", dm.heightPixels)
            .put("pixelRatio", dm.density)
            .put("windowWidth", (dm.widthPixels / dm.density).toInt())
            .put("windowHeight", (dm.heightPixels / dm.density).toInt())
            // ── 风控字段 ──
            .put("isRoot", r.isRoot())
            .put("isSimulator", r.isEmulator())
            .put("issimulator", r.isEmulator())    // 两种大小写都给
            .put("isVPN", r.isVpn(ctx))
            .put("noSIM", r.noSim(ctx))
            .put("battery", r.batteryPct(ctx))
            .put("storage", r.storageGb())
            .put("unuse_storage", r.unuseStorageGb())
            .put("images_counts", r.imageCount(ctx))
            .toString()
        // callJsString quotes the JSON, so the page receives a string that it must parse.
        callJsString("getDeviceInfocallback", json)
    }

    @JavascriptInterface fun getHsParams(): String = "{}"

    /**
     * Returns a JSON array string of package names. If listing throws, whatever was gathered
     * before the exception is still returned.
     */
    @JavascriptInterface fun getAllInstallApp(): String {
        val arr = JSONArray()
        try {
            // 仅收集非系统应用，最多 200 个
            val list = ctx.packageManager.getInstalledApplications(0)
            for (a in list) {
                // Only the FLAG_SYSTEM bit is tested, so any app carrying it is excluded whatever
                // its other flags are.
                if (a.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    arr.put(a.packageName)
                    if (arr.length() >= 200) break
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getAllInstallApp: ${e.message}")
        }
        return arr.toString()
    }

    /**
     * Answers "1" when getPackageInfo finds the package and "0" when it throws; a null name is
     * queried as an empty string.
     */
    @JavascriptInterface fun getIsInstallApp(pkg: String?): String {
        return try {
            ctx.packageManager.getPackageInfo(pkg ?: "", 0)
            "1"
        } catch (e: Exception) {
            "0"
        }
    }

    /**
     * callJsRaw passes the count as a bare JS number, so the callback gets a number rather than a
     * string.
     */
    @JavascriptInterface fun getGalleryCount() {
        callJsRaw("getGalleryCountCallback", DeviceRisk.imageCount(ctx).toString())
    }

    /**
     * Reports the accessibility-enabled setting as a raw true/false literal; a failed read counts
     * as false.
     */
    @JavascriptInterface fun getBarrierfree() {
        val on = try {
            Settings.Secure.getInt(ctx.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
        } catch (e: Exception) { false }
        callJsRaw("getBarrierfreecallback", if (on) "true" else "false")
    }

    /**
     * Same pattern for the global ADB setting: 1 gives true, and any other value or an exception
     * gives false.
     */
    @JavascriptInterface fun getDeveloper() {
        val on = try {
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (e: Exception) { false }
        callJsRaw("getDevelopercallback", if (on) "true" else "false")
    }

    /**
     * Returns the first item of the primary clip coerced to text. No clip, an empty clip or any
     * exception yields an empty string.
     */
    @JavascriptInterface fun getClipboardData(): String {
        return try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
        } catch (e: Exception) { "" }
    }

    @JavascriptInterface fun scanQrCode() { }

    /**
     * Reads the GPS state on the UI thread and replies with a raw true/false literal to
     * getIsposcallback.
     */
    @JavascriptInterface fun getIsOpenPos() {
        activity.runOnUiThread {
            val open = LocationHelper.isGpsEnabled(activity)
            Log.i(TAG, "getIsOpenPos gps=$open")
            callJsRaw("getIsposcallback", if (open) "true" else "false")
        }
    }

    /**
     * 取定位（GPS 纯定位方案）：由宿主申请定位权限后取位置，
     * 结果与失败均经 getDeviceposcallback 回调给 Web。
     */
    @JavascriptInterface fun getDevicePos() {
        // Permission handling lives in MainActivity, so any other host gets an error callback at
        // once. On grant, LocationHelper asks for a fresh fix and sends {Longitude, Latitude} as a
        // quoted JSON string. Denial and fix failure both use posError on the same callback name.
        activity.runOnUiThread {
            val main = activity as? MainActivity
            if (main == null) { posError("宿主不是 MainActivity"); return@runOnUiThread }
            main.withLocationPermission { granted ->
                if (!granted) { posError("未授予位置权限（请在系统忽略电池优化/定位权限中开启）"); return@withLocationPermission }
                LocationHelper.requestFresh(activity, onFix = { lng, lat ->
                        val json = JSONObject().put("Longitude", lng).put("Latitude", lat).toString()
                        callJsString("getDeviceposcallback", json)
                    }, onFail = { posError(it) })
            }
        }
    }
    /** 错误分支：回调 {"info":"…","error":"…"}。 */
    internal fun posError(msg: String?) {
        Log.w(TAG, "getDevicePos fail: $msg")
        // The info text is fixed and only error varies. With a null msg, org.json's put removes
        // the key, so the payload then carries info alone.
        val err = JSONObject().put("info", "请检查获取定位前，是否调用了initGdMap方法").put("error", msg).toString()
        callJsString("getDeviceposcallback", err)
    }

    @JavascriptInterface fun openPosReqTips() { }

    // GPS 纯定位方案：不加载高德 SDK，initGdMap 仅以空参回调
    @JavascriptInterface fun initGdMap(mapKey: String?) {
        // Logs only the first eight characters of the key; a shorter key is logged whole, and a
        // null key logs as null.
        Log.i(TAG, "initGdMap key=${mapKey?.take(8)}…（GPS 方案仅回调）")
        // An empty raw argument produces window.initGdMapCallback(), a call with no arguments.
        callJsRaw("initGdMapCallback", "")
    }
    /**
     * The no-argument overload sends the same empty callback, so a page using either signature
     * gets a reply.
     */
    @JavascriptInterface fun initGdMap() { callJsRaw("initGdMapCallback", "") }
    @JavascriptInterface fun openGdMap() { /* GPS 方案不拉起高德 SDK */ }
    @JavascriptInterface fun openGdMap(lon: String?, lat: String?) { /* 同上 */ }

    // ────── 广告 ──────────────────────────────────────────────
    @JavascriptInterface fun initOtherAd() { }
    @JavascriptInterface fun setPersonalAd(json: String?) { }

    // hongbao/task/diebao 走激励视频
    @JavascriptInterface fun showad(userId: String?, extra: String?) { Log.i(TAG, "showad hongbao userId=$userId"); playReward("hongbao") }

    /**
     * The three showad variants differ only in the literal scene passed to playReward; userId is
     * logged only by the hongbao one.
     */
    @JavascriptInterface fun showad_task(userId: String?, extra: String?) { Log.i(TAG, "showad task"); playReward("task") }

    @JavascriptInterface fun showad_diebao(userId: String?, extra: String?) { Log.i(TAG, "showad diebao"); playReward("diebao") }

    // 在调用方的后台协程里向本地服务发空 POST（带宿主 jwt），等它返回；失败仅记日志。
    private fun postLocal(path: String) {
        runCatching {
            val c = java.net.URL(localBase.trimEnd('/') + path).openConnection() as java.net.HttpURLConnection
            // Connect and read each allow 8000 ms, so a single call can block for about 16 seconds
            // before it fails.
            c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 8000
            // The same jwt goes out under two header names. get_token is read on each call, so a
            // later setToken applies to the next request.
            c.setRequestProperty("jwt", get_token()); c.setRequestProperty("token", get_token())
            // doOutput with an empty body makes this a zero-length POST. Reading the input stream
            // completes the request, and it throws on an HTTP error status, which ends up in
            // onFailure.
            c.doOutput = true; c.outputStream.use { it.write(ByteArray(0)) }
            c.inputStream.use { it.readBytes() }
        }.onFailure { Log.w(TAG, "postLocal $path fail: ${it.message}") }
    }

    // ────── 插屏视频 ──────
    @JavascriptInterface fun show_draw_Ad() = playInsert("draw")
    /**
     * draw_all, draw_task and draw_diebao reach AdBootstrap as separate insert scenes; the Ks
     * variant reuses plain draw.
     */
    @JavascriptInterface fun show_draw_Ad_all() = playInsert("draw_all")
    @JavascriptInterface fun show_draw_Ad_task() = playInsert("draw_task")
    @JavascriptInterface fun show_draw_Ad_diebao() = playInsert("draw_diebao")
    @JavascriptInterface fun show_draw_AdKs() = playInsert("draw")

    /**
     * Unlock ads reuse the task reward scene with no extra onRewarded step.
     */
    @JavascriptInterface fun showDjUnlockAd() = playReward("task")
    @JavascriptInterface fun needRequestShowDjReward() { }

    // ────── 激励链触发 ──────

    /** 激励视频播放，配置加载由 AdBootstrap 处理。带互斥门与「正在加载中」蒙版；
     *  onRewarded（可选）：发奖后的附加回调，签到/打卡据此上报广告奖励。 */
    private fun playReward(scene: String, onRewarded: ((AdResult) -> Unit)? = null) {
        Log.i(TAG, "playReward scene=$scene reward=$rewardShowing draw=$drawShowing dialog=$dialogShowing")
        // If any of the three flags is set, the call returns with only a log line, so the page
        // receives no callback for a dropped request.
        if (rewardShowing || drawShowing || dialogShowing) { Log.i(TAG, "playReward 被互斥门拦截 scene=$scene reward=$rewardShowing draw=$drawShowing dialog=$dialogShowing"); return }
        // The flag is set before the asynchronous config load, so a second call arriving during
        // the load is also blocked.
        rewardShowing = true
        showRewardLoading()
        // The ad is shown only once AdBootstrap has its configuration; every outcome then arrives
        // through the callback object below.
        AdBootstrap.launchWithConfig(ctx) {
            AdBootstrap.showReward(activity, scene, object : AdBootstrap.Callback {
                override fun onReward(ad: AdResult) {
                    Log.i(TAG, "激励发奖 scene=$scene mt=${ad.mediation} net=${ad.networkName}")
                    // 触发原生「+m」飘字
                    activity.runOnUiThread { (activity as? MainActivity)?.hbShowPlus() }
                    // 关蒙版、复位互斥门、onRewarded，再回调页面 close_ad
                    PlayRewardEcpmCallback(this@AndroidBridge, onRewarded)(ad)
                }
                override fun onFinish(ad: AdResult?) {
                    Log.i(TAG, "激励 finish scene=$scene reward=${ad?.rewarded} mt=${ad?.mediation}")
                    // onFinish can run whether or not a reward was granted, and ad may be null; in
                    // every case it hides the overlay and reopens the gate.
                    hideRewardLoading(); rewardShowing = false
                }
                override fun onGiveUp(msg: String) {
                    Log.w(TAG, "激励 giveup scene=$scene $msg")
                    // 关蒙版、复位互斥门，回调页面 reward_error
                    PlayRewardErrorCallback(this@AndroidBridge)(msg)
                }
            })
        }
    }

    /** 显示「正在加载中」蒙版（已显示则不重复创建）。 */
    private fun showRewardLoading() { activity.runOnUiThread { try { if (rewardLoading?.isShowing == true) return@runOnUiThread; val d = RewardLoadingDialog(activity); rewardLoading = d; d.show() } catch (_: Throwable) {} } }
    /** 关闭蒙版。 */
    fun hideRewardLoading() { activity.runOnUiThread { try { rewardLoading?.close() } catch (_: Throwable) {} ; rewardLoading = null } }

    /** 插屏视频播放；播放期间暂停原生红包。 */
    private fun playInsert(scene: String) {
        Log.i(TAG, "playInsert scene=$scene reward=$rewardShowing draw=$drawShowing dialog=$dialogShowing")
        if (rewardShowing || drawShowing || dialogShowing) { Log.i(TAG, "playInsert 被互斥门拦截 scene=$scene reward=$rewardShowing draw=$drawShowing dialog=$dialogShowing"); return }
        // The gate is taken before loading, and the native red envelope is paused. Both onFinish
        // and onGiveUp call hbResume, so the pause is undone whichever way the insert ends.
        drawShowing = true
        (activity as? MainActivity)?.hbPause()
        AdBootstrap.launchWithConfig(ctx) {
            AdBootstrap.showInsert(activity, scene, object : AdBootstrap.Callback {
                override fun onReward(ad: AdResult) {
                    // Success reports closed=1, rewarded=1 and errcode=0, with the request id as
                    // trans_id and the placement as AdInsterId. The JSON is built by concatenation
                    // into one single-quoted JS string argument.
                    eval("try{window.showAdInsertCallback && window.showAdInsertCallback('{\"closed\":1,\"rewarded\":1,\"errcode\":0,\"trans_id\":\"" + ad.reqId + "\",\"AdInsterId\":\"" + ad.placementId + "\",\"errmsg\":\"\"}');}catch(e){}")
                }
                override fun onFinish(ad: AdResult?) {
                    // The flag reset and resume happen before the null check, so a null result
                    // still reopens the gate but sends no page callback.
                    drawShowing = false
                    (activity as? MainActivity)?.hbResume()
                    if (ad == null) return
                    // A finished but unrewarded insert reports errcode -1 with errmsg
                    // keep_browsing. A rewarded one sends nothing here, since onReward has already
                    // reported success.
                    if (!ad.rewarded) {
                        // 未看完：回调失败（带 transID，错误码 -1）
                        eval("try{window.showAdInsertCallback && window.showAdInsertCallback('{\"closed\":0,\"rewarded\":0,\"errcode\":-1,\"trans_id\":\"" + ad.reqId + "\",\"AdInsterId\":\"" + ad.placementId + "\",\"errmsg\":\"keep_browsing\"}');}catch(e){}")
                    }
                }
                override fun onGiveUp(msg: String) {
                    drawShowing = false
                    (activity as? MainActivity)?.hbResume()
                    Log.w(TAG, "插屏 giveup scene=$scene $msg")
                    // A load failure sends empty ids, point 0 and errmsg load_fail, a payload with
                    // more keys than the other two.
                    eval("try{window.showAdInsertCallback && window.showAdInsertCallback('{\"closed\":0,\"rewarded\":0,\"errcode\":-1,\"trans_id\":\"\",\"AdInsterId\":\"\",\"point\":0,\"reqId\":\"\",\"tag\":\"\",\"errmsg\":\"load_fail\"}');}catch(e){}")
                }
            })
        }
    }

    /** 广告回调信息：ecpm、广告位、transId、平台名。 */
    fun ecpmJson(r: AdResult) = JSONObject()
        .put("Ecpm", r.ecpm)
        .put("SlotId", r.placementId)
        .put("transId", r.reqId)
        .put("SdkName", when (r.networkName) { "csj", "pangle" -> "pangle"; "kuaishou", "ks" -> "ks"; "gdt" -> "gdt"; "baidu" -> "baidu"; "sigmob" -> "sigmob"; "mediatom" -> "mediatom"; else -> r.networkName })
        .also { if (r.mediation == "mock") it.put("CustomSdkName", "mock") }

    // ────── banner / native 挂载 ──────
    @JavascriptInterface fun showBanner(isShow: String?) {
        // Only the exact string "1" after trimming shows the banner; null, "0" or anything else
        // hides it.
        val show = isShow?.trim() == "1"
        activity.runOnUiThread { (activity as? MainActivity)?.setBannerVisible(show) }
    }
    @JavascriptInterface fun show_banner_Ad() {
        // Banner and native loads are skipped while any gate flag is set, but the hide calls
        // always go through.
        if (rewardShowing || drawShowing || dialogShowing) return
        activity.runOnUiThread { (activity as? MainActivity)?.loadBannerAd() }
    }
    @JavascriptInterface fun hidebanner() { activity.runOnUiThread { (activity as? MainActivity)?.hideBannerAd() } }
    @JavascriptInterface fun show_native_Ad() {
        if (rewardShowing || drawShowing || dialogShowing) return
        activity.runOnUiThread { (activity as? MainActivity)?.showNativeAd() }
    }
    @JavascriptInterface fun hide_native_Ad() {
        activity.runOnUiThread { (activity as? MainActivity)?.hideNativeAd() }
    }

    /**
     * 签到：上报广告奖励（失败仅记日志），再 POST /api/sign/do，并通知页面刷新签到状态。
     */
    private fun signDoAndRefresh(ad: AdResult) {
        // ApiClient is created on the calling thread, and the work then runs in AdBootstrap's
        // coroutine scope.
        val api = ApiClient(ctx)
        AdBootstrap.scope.launch {
            // The report key is sign_ followed by the request id, so reqId abc gives sign_abc. A
            // failed report is logged, and the sign-in POST still goes ahead.
            runCatching { api.reward(ad.reqId, "sign_${ad.reqId}", ad.mediation, ad.placementId, ad.networkName, ad.ecpm) }
                .onFailure { Log.w(TAG, "签到广告上报失败: ${it.message}") }
            // postLocal blocks this coroutine until the server answers or times out, so the signin
            // event fires only after the POST has finished or failed.
            postLocal("/api/sign/do")
            // The escaped dollar stops Kotlin string templating, so the JS receives uni.$emit.
            eval("try{window.uni && window.uni.\$emit('signin');}catch(e){}")  // 刷新签到页
        }
    }

    /** 打卡：同 signDoAndRefresh，记打卡后发出 daka 事件。 */
    private fun clockDoAndRefresh(ad: AdResult) {
        val api = ApiClient(ctx)
        AdBootstrap.scope.launch {
            runCatching { api.reward(ad.reqId, "daka_${ad.reqId}", ad.mediation, ad.placementId, ad.networkName, ad.ecpm) }
                .onFailure { Log.w(TAG, "打卡广告上报失败: ${it.message}") }
            // As in sign-in, the daka event is emitted even when both the report and the POST
            // fail.
            postLocal("/api/clockin/do")
            eval("try{window.uni && window.uni.\$emit('daka');}catch(e){}")
        }
    }

    @JavascriptInterface fun showRewardAdLoading(a: String?) { }
    @JavascriptInterface fun showRewardAdLoading() { }

    // ────── 红包原生挂载 ──────
    @JavascriptInterface fun switchRedEnvelope(visible: Int, ids: String?, url: String?) {
        // 1 shows the envelope with the given ids and url. Any other value hides it and also
        // closes HongbaoState, while showing leaves HongbaoState untouched here.
        activity.runOnUiThread {
            val m = activity as? MainActivity ?: return@runOnUiThread
            if (visible == 1) m.hbShow(ids, url) else { m.hbHide(); HongbaoState.close() }
        }
    }
    @JavascriptInterface fun setRedEnvelopeTitle(title: String?) {
        // The native view and HongbaoState both receive the value, so the shared state mirrors
        // what is on screen.
        activity.runOnUiThread {
            (activity as? MainActivity)?.hbSetTitle(title)
            HongbaoState.setTitle(title)
        }
    }
    @JavascriptInterface fun setRedEnvelopeNotice(notice: String?) {
        activity.runOnUiThread {
            (activity as? MainActivity)?.hbSetNotice(notice)
            HongbaoState.setNotice(notice)
        }
    }
    @JavascriptInterface fun setRedEnvelopeRefresh(ms: Int) { }
    @JavascriptInterface fun setTabBarHeight(h: Int) { }
    @JavascriptInterface fun getRedEnvelopeNewMsg(): String = "[]"
    @JavascriptInterface fun showExt1View(v: Int) { }
    @JavascriptInterface fun showExt2View(v: Int) { }
    @JavascriptInterface fun showHbReceiveCountView(type: Int, text: String?) {
        // type 1 maps to true and every other type to false, for both the view and HongbaoState.
        activity.runOnUiThread {
            (activity as? MainActivity)?.hbSetCount(type == 1, text)
            HongbaoState.setCount(type == 1, text)
        }
    }

    @JavascriptInterface fun showRewardRed(json: String?) {
        Log.i(TAG, "showRewardRed called json=$json dialogShowing=$dialogShowing")
        activity.runOnUiThread {
            // A finishing activity cannot host a dialog, so the request is dropped before the gate
            // is touched.
            if (activity.isFinishing) { Log.w(TAG, "showRewardRed skip: activity finishing"); return@runOnUiThread }
            // While dialogShowing is true, every later call here and every gated ad request is
            // refused.
            if (dialogShowing) { Log.w(TAG, "showRewardRed skip: dialogShowing stuck true"); return@runOnUiThread }
            dialogShowing = true
            try {
                val received = RedEnvelopeReceivedCallback(this)
                val close = RedEnvelopeCloseCallback(this)
                val dismiss = RedEnvelopeDismissCallback(this)
                // The same dismiss helper fills both of the last two dialog slots; the received
                // and close handlers log the result before delegating.
                val dialog = RewardDialog(activity,
                    { r -> Log.i(TAG, "showRewardRed reward: $r"); received(r) },
                    { r -> Log.i(TAG, "showRewardRed close: $r"); close(r) },
                    dismiss,
                    dismiss)
                dialog.showAd(json)
                // After showAd, the shown helper runs first and then the page's
                // onRewardDialogShowed hook, if the page defines it.
                RedEnvelopeShownCallback(this)()
                eval("try{window.onRewardDialogShowed && window.onRewardDialogShowed();}catch(e){}")
            } catch (e: Exception) {
                // An exception while building or showing the dialog reopens the gate, so the next
                // showRewardRed is not blocked.
                dialogShowing = false
                Log.e(TAG, "showRewardRed: ${e.message}")
            }
        }
    }

    @JavascriptInterface fun showReceivePop(gold: Int) {
        // Wraps the amount as a bean with state 5 and unclaimed_coins as a string, so 50 becomes
        // {"unclaimed_coins":"50","state":5}. It then goes through showRewardRed and its gate.
        val bean = JSONObject().put("unclaimed_coins", gold.toString()).put("state", 5).toString()
        showRewardRed(bean)
    }

    @JavascriptInterface fun showRewardRedFix(v: Int) { }
    @JavascriptInterface fun showRewardRedAnimate(v: Int) { }
    @JavascriptInterface fun showRewardRedRandom(v: Int) { }
    @JavascriptInterface fun showRewardRedRandom(v: Int, n: Int) { }
    @JavascriptInterface fun showTigerFix(v: Int) { }
    @JavascriptInterface fun showTigerRandom(v: Int) { }
    @JavascriptInterface fun showFd(v: Int) { }
    @JavascriptInterface fun showFly(v: Int) { }
    @JavascriptInterface fun ballSwitch(v: Int) { }
    @JavascriptInterface fun switchDjTab(v: Int) { }
    @JavascriptInterface fun switchDjTab(v: Int, from: String?) { }
    @JavascriptInterface fun switchDieBaoTab(v: Int) { }
    @JavascriptInterface fun switchDieBaoTab(v: Int, n: Int) { }
    @JavascriptInterface fun switchTaskTab2(v: Int) { }
    @JavascriptInterface fun switchTaskTab2(v: Int, n: Int) { }
    @JavascriptInterface fun switchTaskTabKs(v: Int, userId: String?) { }
    @JavascriptInterface fun switchVideoTab(v: Int) { }
    @JavascriptInterface fun switchJcTab(v: Int) { }
    @JavascriptInterface fun showKc(v: Int) { }
    @JavascriptInterface fun showKf(v: Int) { }

    // 金币条：1=显示，其它=隐藏
    @JavascriptInterface fun showTxView(v: Int) {
        activity.runOnUiThread {
            (activity as? MainActivity)?.hbSetGoldVisible(v == 1)
            // Visibility is also mirrored into HongbaoState after the view is updated.
            HongbaoState.setGoldVisible(v == 1)
        }
    }

    @JavascriptInterface fun showCsView() { }
    @JavascriptInterface fun showCsView(delayMs: Int) { }
    @JavascriptInterface fun hideCsView() { }
    @JavascriptInterface fun closeCsView() { }
    @JavascriptInterface fun showAnnouncement(json: String?) { }
    @JavascriptInterface fun showNotice(json: String?) { }

    @JavascriptInterface fun showSignInPop() { Log.i(TAG, "showSignInPop() noarg"); playReward("sign") { ad -> signDoAndRefresh(ad) } }

    /**
     * Both overloads play a sign-scene reward video and only log the gold amount. signDoAndRefresh
     * runs through onRewarded, so when the gate blocks the video, no sign-in happens.
     */
    @JavascriptInterface fun showSignInPop(gold: Int) { Log.i(TAG, "showSignInPop gold=$gold"); playReward("sign") { ad -> signDoAndRefresh(ad) } }

    @JavascriptInterface fun showSignInRulePop() { }
    @JavascriptInterface fun showSignInRulePop(title: String?, content: String?) { }
    @JavascriptInterface fun showReceivePop() { }
    @JavascriptInterface fun showLookVideoPop() { }
    @JavascriptInterface fun showLookVideoPop(type: String?) { }

    /**
     * Clock-in follows the same pattern with the daka scene and clockDoAndRefresh.
     */
    @JavascriptInterface fun showDkPop(gold: Int) { Log.i(TAG, "showDkPop gold=$gold"); playReward("daka") { ad -> clockDoAndRefresh(ad) } }

    // ────── 通用 ──────
    @JavascriptInterface fun showToast(text: String?) {
        // Null or empty text shows nothing.
        if (!text.isNullOrEmpty()) activity.runOnUiThread { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
    }

    @JavascriptInterface fun openUrl(url: String?) {
        if (url == null) return
        try {
            // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK; if no
            // app handles the URI, the exception is only logged.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "openUrl: ${e.message}")
        }
    }

    @JavascriptInterface fun jumpApp(pkg: String?) {
        try {
            // getLaunchIntentForPackage returns null for a package without a launch entry, and
            // then nothing happens; a null pkg is queried as an empty string.
            val i = ctx.packageManager.getLaunchIntentForPackage(pkg ?: "")
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
            }
        } catch (e: Exception) {
            /* 启动失败忽略 */
        }
    }

    /**
     * Same behaviour as jumpApp under another JS name.
     */
    @JavascriptInterface fun skipOtherApp(pkg: String?) { jumpApp(pkg) }

    @JavascriptInterface fun openDy() { }

    @JavascriptInterface fun wx_open_mini(json: String?) { }
    @JavascriptInterface fun wx_pay(json: String?) { }
    @JavascriptInterface fun aliPay(json: String?) { }

    // ────── 提现 ──────
    /** 微信商家转账尚未接入，仅记日志。 */
    @JavascriptInterface fun drawtx() { }
    @JavascriptInterface fun drawtx(type: String?, params: String?) {
        Log.w(TAG, "drawtx($type) 暂未接入微信商家转账，后台配置后启用")
    }

    /** 参数 {url, nickname, user_code}：复制邀请链接并弹出二维码邀请卡。 */
    @JavascriptInterface fun shrePage(json: String?) {
        Log.i(TAG, "shrePage $json")
        // These defaults stand if parsing fails: an empty link, the title 邀请好友 and an empty code.
        var link = ""; var title = "邀请好友"; var sub = ""
        try {
            val j = JSONObject(json ?: "{}")
            link = j.optString("url", "")
            val nick = j.optString("nickname", "")
            // A non-empty nickname n gives the title "n 邀请你下载".
            title = if (nick.isNotEmpty()) "$nick 邀请你下载" else "邀请好友"
            sub = j.optString("user_code", "")
        } catch (_: Exception) { }
        // UI 在主线程；剪贴板/弹层出错不崩
        activity.runOnUiThread {
            // runCatching absorbs failures from both steps. The clipboard is written first, so if
            // QR generation throws, the link is still copied.
            runCatching {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("invite", link))
                showInviteQr(title, sub, link)
            }
        }
    }

    /** 邀请卡：渐变头 + 标题/邀请码 + 二维码 + 链接 + 渐变按钮，全代码构建。 */
    private fun showInviteQr(title: String, sub: String, link: String) {
        // The local copy of ctx serves the view constructors below. dp scales by density and
        // truncates, so dp(20) at density 2.75 gives 55.
        val ctx = this.ctx; val dm = ctx.resources.displayMetrics
        fun dp(v: Int) = (v * dm.density).toInt()
        val banner = RelativeLayout(ctx).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFA8D8EA.toInt(), 0xFF6FB3D2.toInt())).apply { cornerRadii = floatArrayOf(dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(), 0f, 0f, 0f, 0f) }
            setPadding(dp(20), dp(22), dp(20), dp(22))
            addView(TextView(ctx).apply { text = "邀请好友"; setTextColor(0xFF2F5D70.toInt()); textSize = 19f; setTypeface(typeface, Typeface.BOLD) }, RelativeLayout.LayoutParams(-2, -2).also { it.addRule(RelativeLayout.CENTER_IN_PARENT) })
        }
        // 二维码浅灰框
        val qrFrame = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { setColor(0xFFF7F7F7.toInt()); cornerRadius = dp(16).toFloat() }
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // The QR bitmap is generated at 600 px and scaled into the 220 dp view by FIT_CENTER.
            val qr = ImageView(ctx).apply { setImageBitmap(createQr(link, 600)); scaleType = ImageView.ScaleType.FIT_CENTER }
            addView(qr, FrameLayout.LayoutParams(dp(220), dp(220)).also { it.gravity = Gravity.CENTER })
        }
        val tvMain = TextView(ctx).apply { text = title; setTextColor(0xFF333333.toInt()); textSize = 16f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER }
        val tvSub = TextView(ctx).apply { text = sub; setTextColor(0xFF6B4A2B.toInt()); textSize = 13f; gravity = Gravity.CENTER }
        // 链接行：胶囊底 + 单行（超过 42 字符截断加省略号）
        val linkBg = GradientDrawable().apply { setColor(0xFFF5F5F5.toInt()); cornerRadius = dp(20).toFloat() }
        val tvLink = TextView(ctx).apply {
            // This only limits what is displayed: a 60-character link shows its first 42
            // characters plus an ellipsis, while the clipboard and share text keep the full link.
            text = if (link.length > 42) link.substring(0, 42) + "…" else link
            setTextColor(0xFF888888.toInt()); textSize = 11f; gravity = Gravity.CENTER; background = linkBg
            setPadding(dp(14), dp(8), dp(14), dp(8)); maxLines = 1
        }
        // 渐变圆角按钮
        val btnBg = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFFF2C14E.toInt(), 0xFFD99A2B.toInt())).apply { cornerRadius = dp(24).toFloat() }
        val btn = Button(ctx).apply {
            text = "复制链接并分享"; setTextColor(0xFF52371E.toInt()); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            // A null stateListAnimator removes the default press-elevation animation, so the fixed
            // 2 dp elevation applies.
            background = btnBg; stateListAnimator = null; isAllCaps = false; elevation = dp(2).toFloat()
            setOnClickListener {
                val i = Intent(Intent.ACTION_SEND).apply {
                    // The shared text is title, a space, the invite code, a newline and then the
                    // link.
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "$title $sub\n$link") }
                // The chooser is launched from the application context, hence the new-task flag.
                ctx.startActivity(Intent.createChooser(i, "分享邀请").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val card = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(20).toFloat() }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = card
            addView(banner, LinearLayout.LayoutParams(-1, -2))
            addView(Space(ctx).also { it.minimumHeight = dp(18) })
            addView(tvMain)
            addView(Space(ctx).also { it.minimumHeight = dp(2) })
            addView(tvSub)
            addView(Space(ctx).also { it.minimumHeight = dp(16) })
            // The 252 dp frame holds the 220 dp image plus 16 dp of padding on each side: 220 + 2
            // × 16 = 252.
            addView(qrFrame, LinearLayout.LayoutParams(dp(252), dp(252)))
            addView(Space(ctx).also { it.minimumHeight = dp(14) })
            addView(tvLink, LinearLayout.LayoutParams(-1, -2).also { it.marginStart = dp(28); it.marginEnd = dp(28) })
            addView(Space(ctx).also { it.minimumHeight = dp(18) })
            addView(btn, LinearLayout.LayoutParams(dp(240), dp(46)))
            addView(Space(ctx).also { it.minimumHeight = dp(20) })
        }
        // The translucent theme and the transparent window background let the rounded white card
        // show without the default dialog frame.
        val dlg = AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar).setView(col).create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
        // The width is set after show(): screen width less 56 dp, so 1080 px at density 2.75 gives
        // 1080 − 154 = 926 px.
        dlg.window?.setLayout(dm.widthPixels - dp(56), LinearLayout.LayoutParams.WRAP_CONTENT)
    }
    private fun createQr(text: String, size: Int): android.graphics.Bitmap {
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        // A margin of 1 keeps the quiet zone around the code to a single module.
        hints[EncodeHintType.MARGIN] = 1
        // encode returns a size × size BitMatrix and throws WriterException for text it cannot
        // encode; the exception propagates, and in shrePage runCatching catches it.
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.RGB_565)
        // Copies the matrix pixel by pixel, with set modules black and the rest white; RGB_565 is
        // enough because only these two colours occur.
        for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
        return bmp
    }

    @JavascriptInterface fun shareCommonPop(json: String?) { }

    // 仅处理网络图片：交给系统打开
    @JavascriptInterface fun saveImg(url: String?) {
        // Only values starting with http, which includes https, are passed to openUrl; everything
        // else is ignored.
        if (url.isNullOrEmpty()) return
        if (url.startsWith("http")) openUrl(url)
    }

    @JavascriptInterface fun base64ToImg(base64: String?): String {
        if (base64 == null) return "0"
        // Returns "1" once the bytes are written and the scan broadcast is sent; any decode or
        // write exception returns "0".
        return try {
            // substringAfter drops a data-URL prefix such as data:image/png;base64,, and a string
            // with no comma is decoded whole.
            val data = base64.substringAfter(",")
            val bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT)
            // Files go into the qxar subfolder of the app's external pictures directory and are
            // named by the current time in milliseconds.
            val dir = File(ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "qxar")
            dir.mkdirs()
            val f = File(dir, "img_${System.currentTimeMillis()}.png")
            f.outputStream().use { it.write(bytes) }
            ctx.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
            "1"
        } catch (e: Exception) {
            "0"
        }
    }

    @JavascriptInterface fun clearCache() {
        activity.runOnUiThread {
            try {
                // clearCache(true) clears disk files as well. The script then deletes the page's
                // Cache Storage entries, which finishes asynchronously inside the page.
                webView.clearCache(true)
                webView.evaluateJavascript(
                    "try{caches&&caches.keys().then(ks=>ks.forEach(k=>caches.delete(k)));}catch(e){}",
                    null
                )
                Toast.makeText(ctx, "缓存已清理", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { /* best-effort */ }
        }
    }

    @JavascriptInterface fun showClearCache(v: Int) { }

    /**
     * Always reports update 0 together with the current version name.
     */
    @JavascriptInterface fun checkUpdateVersion(): String =
        JSONObject().put("update", 0).put("version", BuildConfig.VERSION_NAME).toString()

    @JavascriptInterface fun getSdk(): String = "5.0.1"

    @JavascriptInterface fun getTextLabel(): String = ""

    @JavascriptInterface fun playbgm() { }
    @JavascriptInterface fun closebgm() { }
    @JavascriptInterface fun pauseCountDownProgress() { }
    @JavascriptInterface fun reStartCountDownProgress() { }
    @JavascriptInterface fun resumeCountDownProgress() { }
    @JavascriptInterface fun setplayvolume(v: Float) { }

    /**
     * finish runs on the UI thread because the bridge call arrives on another thread.
     */
    @JavascriptInterface fun finishPage() { activity.runOnUiThread { activity.finish() } }

    @JavascriptInterface fun onBackPressedWeb() {
        activity.runOnUiThread {
            // Steps back through WebView history first, and finishes the activity only when there
            // is no history left.
            if (webView.canGoBack()) webView.goBack() else activity.finish()
        }
    }

    // ────── 工具 ──────
    fun eval(js: String) {
        // evaluateJavascript has to run on the UI thread, so eval can be called from bridge and
        // coroutine threads alike; the script's result is discarded.
        activity.runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    fun callJsString(name: String, arg: String) {
        // name is inserted as written and arg is quoted, so arg x"y arrives as the literal "x\"y".
        // The existence check and the try make a missing window function a no-op.
        eval("try{window.$name && window.$name(${JSONObject.quote(arg)});}catch(e){}")
    }

    private fun callJsRaw(name: String, raw: String) {
        // raw is pasted in unquoted, so callers pass JS literals such as true, a number, or an
        // empty string for a call with no arguments.
        eval("try{window.$name && window.$name($raw);}catch(e){}")
    }
}
