/*
 * Hosts the H5 app, served by the local page server, in a WebView that carries three JS bridges,
 * and lays native containers for banner ads, native ads and a red-envelope stream over it.
 * onCreate registers the result launchers, wires the views and the red-envelope controller, and
 * configures the WebView and its clients. It then starts the local server and calls boot. boot
 * runs in lifecycleScope: it fetches config, sets the companion flag redGroupEnabled, checks the
 * token, hands jwt and uid to LocalHttpServer, runs the login risk check, and either loads the
 * home page or reloads it with the new token. Native events reach the page through evalJs, which
 * calls optional window functions; page calls come back through the bridges into the public ad and
 * hb methods.
 */
package com.garnevo.cniu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.ads.GroMoreTestTool
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.bridge.AndroidBridge
import com.garnevo.cniu.bridge.QxarJsBridge
import com.garnevo.cniu.bridge.WithdrawBridge
import com.garnevo.cniu.hongbao.HbWebHub
import com.garnevo.cniu.hongbao.HongbaoRewardController
import com.garnevo.cniu.hongbao.HongbaoStreamView
import com.garnevo.cniu.login.LoginActivity
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.risk.SceneRiskGate
import com.garnevo.cniu.util.EnvInfoCollector
import com.garnevo.cniu.util.ImageLoader
import com.garnevo.cniu.util.LocationHelper
import com.garnevo.cniu.web.LocalHttpServer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 承载本地 H5 页面的主界面，并挂载广告容器与原生红包群层。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any bridge, client or boot step touches it; onSaveInstanceState
     * also relies on it being set.
     */
    private lateinit var webView: WebView
    private lateinit var hongbaoStream: HongbaoStreamView

    /**
     * flBanner is the outer banner frame and flAd the inner host that AdManager fills; the ad
     * methods always show or hide the two together.
     */
    lateinit var flBanner: FrameLayout
    lateinit var flAd: FrameLayout
    lateinit var flNativeAd: FrameLayout
    /**
     * Its visibility is what hbVisible reports, so it decides how back presses are handled and
     * whether hbResume restarts the stream.
     */
    private lateinit var rlRedEnvelope: FrameLayout

    /**
     * This client is kept for the red-envelope controller, while boot creates its own ApiClient.
     */
    private lateinit var hbApi: ApiClient
    private lateinit var hbController: HongbaoRewardController

    /**
     * Holds the single pending WebView file-chooser callback; it is cleared once a result is
     * delivered or the launch fails.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target Uri handed to the camera app; it serves as the result when the camera returns
     * RESULT_OK with no data Uri.
     */
    private var cameraUri: Uri? = null
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    /** 运行期定位权限申请。结果回调见 [withLocationPermission]。 */
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Only one pending caller is kept, so a second request made before the first result arrives
     * replaces it and the first caller is never called back.
     */
    private var locationPermissionCb: ((Boolean) -> Unit)? = null

    /** 申请定位权限（已授予则直接回调 true）。 */
    fun withLocationPermission(cb: (Boolean) -> Unit) {
        // When permission is already held, no dialog is launched and the callback runs
        // synchronously.
        if (LocationHelper.hasPermission(this)) { cb(true); return }
        // Stored before launching so the result lambda registered in onCreate can find it.
        locationPermissionCb = cb
        locationPermissionLauncher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    /**
     * Loaded at most once per activity instance, guarded by loaded; the part after # is the H5
     * router path.
     */
    private val homeUrl = "http://127.0.0.1:8482/web/index.html#/pages/index/index"
    /**
     * Becomes true once the home page is loaded or WebView state is restored, and it picks between
     * loadUrl and the jwt-reload branch in boot.
     */
    private var loaded = false
    // 风控心跳协程只启动一次。
    private var riskHeartbeatStarted = false

    /**
     * Both result launchers are registered before setContentView because registerForActivityResult
     * must be called before the activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 状态栏用浅色。
        window.statusBarColor = Color.parseColor("#F7F2E7")
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val cb = filePathCallback ?: return@registerForActivityResult
            // A null result tells WebView the chooser was cancelled, which also happens for any
            // non-OK resultCode.
            var uris: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val clip = data?.clipData
                val single = data?.data
                // Checked in order: a multi-select ClipData, then a single data Uri, then the
                // camera file. For example, picking three images gives clip.itemCount 3 and an
                // array of three Uris, while a camera shot with null data gives an array holding
                // only cameraUri.
                uris = when {
                    clip != null -> Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    single != null -> arrayOf(single)
                    cameraUri != null -> arrayOf(cameraUri!!)
                    else -> null
                }
            }
            // The callback is answered exactly once; both fields are then reset so the next
            // chooser starts clean.
            cb.onReceiveValue(uris)
            filePathCallback = null
            cameraUri = null
        }

        // Either permission counts as granted. A user who allows only approximate location gives
        // COARSE=true and FINE=false, so the callback receives true.
        locationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            val cb = locationPermissionCb
            // Cleared before invoking, so a callback that immediately requests again can register
            // a new callback without having it wiped.
            locationPermissionCb = null
            cb?.invoke(granted)
        }

        setContentView(R.layout.activity_main)

        GroMoreTestTool.install(this)

        // These lookups only work after setContentView has inflated activity_main.
        webView = findViewById(R.id.webView)
        flBanner = findViewById(R.id.flBanner)
        flAd = findViewById(R.id.flAd)
        flNativeAd = findViewById(R.id.flNativeAd)
        rlRedEnvelope = findViewById(R.id.rlRedEnvelope)
        hongbaoStream = findViewById(R.id.hongbaoStream)

        webView.setBackgroundColor(Color.parseColor("#FFF3EC"))

        // 红包群：原生层的点击事件转给控制器或 H5
        hbApi = ApiClient(applicationContext)
        // Envelope taps go to the controller, and the other header taps are forwarded to H5 as
        // calls to optional window functions that are wrapped in existence checks and try/catch,
        // so a page lacking the function ignores them.
        hbController = HongbaoRewardController(this, hbApi, hongbaoStream)
        hongbaoStream.onEnvelopeClick = { msg -> hbController.onPacket(msg) }
        hongbaoStream.onWithdrawClick = {
            evalJs("try{window.goWithdrawMoney && window.goWithdrawMoney();}catch(e){}")
            evalJs("try{window.goWithdrawMoney && window.goWithdrawMoney('');}catch(e){}")
        }
        hongbaoStream.onTitleClick = {
            evalJs("try{window.clickRedEnvelopeTitleCallback && window.clickRedEnvelopeTitleCallback();}catch(e){}")
        }
        hongbaoStream.onGoldClick = {
            evalJs("try{window.clickRedEnvelopeGoldCallback && window.clickRedEnvelopeGoldCallback();}catch(e){}")
        }

        // JavaScript and DOM storage are required by the H5 app, and
        // mediaPlaybackRequiresUserGesture=false lets media start without a tap.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            @Suppress("DEPRECATION") allowFileAccess = true
            @Suppress("DEPRECATION") allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION") allowUniversalAccessFromFileURLs = true
            loadWithOverviewMode = true
            useWideViewPort = true
            textZoom = 92  // 整体略缩小
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
        }

        // 开启 WebView 远程调试
        WebView.setWebContentsDebuggingEnabled(true)

        // 注入三条 JS 桥：android（通用）、withdraw（提现）、QxarBridge。
        webView.addJavascriptInterface(AndroidBridge(this, webView), "android")
        // Each bridge object becomes a window global under the given name, and the android and
        // withdraw bridges receive this activity to call back into it.
        webView.addJavascriptInterface(WithdrawBridge(this, webView), "withdraw")
        webView.addJavascriptInterface(QxarJsBridge(webView), "QxarBridge")

        // 红包群原生层与 H5 之间的通信总线挂到 WebView。
        HbWebHub.attach(webView)

        webView.webViewClient = object : WebViewClient() {
            // Always returns true, so WebView never navigates by itself. Local-server http links
            // are reissued with loadUrl, while a remote https link, a tel: link or any other
            // scheme goes to ACTION_VIEW.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith("http", ignoreCase = true)) {
                    // 本地页服务的链接留在 WebView 内加载；其他网站不进挂着 JS 桥的 WebView
                    if (isLocalPage(request.url)) { view.loadUrl(url); return true }
                }
                // 远程网站与非 http/https：一律用外部应用打开
                try {
                    // If no app can handle the Intent, the exception is swallowed and the tap does
                    // nothing.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { }
                return true
            }

            // Runs on every finished page. When the group switch is off, the script hides each tab
            // item whose text contains 红包群 and keeps a MutationObserver re-hiding items the SPA
            // renders later.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 红包群总开关关闭时，隐藏 tabBar 上的“红包群”项。
                if (!redGroupEnabled) {
                    view?.evaluateJavascript(
                        "(function(){try{" +
                        "var hide=function(){var items=document.querySelectorAll('.uni-tabbar__item');" +
                        "items.forEach(function(it){var t=it.textContent||'';if(t.indexOf('红包群')>-1){it.style.display='none';}});};" +
                        "hide();var mo=new MutationObserver(function(){hide();});" +
                        "mo.observe(document.body,{childList:true,subtree:true});}catch(e){}})()",
                        null
                    )
                }
            }
        }

        // 本地页服务发起的网页权限请求放行，其余拒绝；console 输出转到 logcat（标签 H5Console）。
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Trims sourceId to its last path segment; returning true tells WebView the
                // message was handled.
                val src = consoleMessage.sourceId()?.substringAfterLast('/')
                android.util.Log.i(
                    "H5Console",
                    "${consoleMessage.message()} @$src:${consoleMessage.lineNumber()}"
                )
                return true
            }
            // Any previous pending callback is answered with null first, because WebView expects
            // every chooser callback to receive a value.
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams?
            ): Boolean {
                // 任务截图上传：同时提供选文件与拍照
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                // May be null if FileProvider fails, in which case the camera intent is sent
                // without EXTRA_OUTPUT.
                cameraUri = createCameraUri()

                // Uses the page's accept types when WebView supplies params, otherwise an openable
                // image picker.
                val contentIntent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    cameraUri?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) }
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                // The system chooser shows the content picker and offers the camera as an extra
                // initial option.
                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentIntent)
                    putExtra(Intent.EXTRA_TITLE, "选择任务截图")
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                }
                // If launching throws, the callback is dropped and false is returned, telling
                // WebView that no chooser was shown.
                return try {
                    fileChooserLauncher.launch(chooser)
                    true
                } catch (e: Exception) {
                    filePathCallback = null; false
                }
            }
            // Answers on the UI thread, grants every requested resource only when the origin is
            // the local page server, and denies all other origins.
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    if (request == null) return@runOnUiThread
                    if (isLocalPage(request.origin)) request.grant(request.resources) else request.deny()
                }
            }
        }

        // 启动本地静态页服务
        LocalHttpServer.start(applicationContext, BuildConfig.API_BASE_URL)

        // 重建（含进程被杀后恢复）也要走 boot：本地页服务的 jwt/uid、配置与风控都要重新拿
        if (savedInstanceState != null) { webView.restoreState(savedInstanceState); loaded = true }
        // restoreState runs before boot, so loaded is already true on recreation and boot takes
        // the jwt-reload branch instead of loading the home URL again.
        boot()
    }

    /** 拉配置与登录态，做登录风控裁决后加载首页；没登录则回登录页。 */
    private fun boot() {
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            val api = ApiClient(applicationContext)
            SceneRiskGate.attach(applicationContext)

            // Falls back to an empty string if reading ANDROID_ID throws.
            val deviceId = runCatching {
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull().orEmpty()
            android.util.Log.i("Boot", "boot start deviceId=$deviceId base=${BuildConfig.API_BASE_URL} app=${BuildConfig.APPLICATION_ID} ver=${BuildConfig.VERSION_NAME}")

            // 拉配置：sceneRisk 环节配置 + redgroup 红包群开关
            val initData = runCatching { api.configInit() }.getOrElse {
                // On failure the empty object makes sceneRisk null, leaves redgroup missing so the
                // group switch is off, and skips the invite popup.
                android.util.Log.w("Boot", "配置拉取失败，按默认口径跑: ${it.message}"); JSONObject()
            }
            runCatching { SceneRiskGate.applySceneConfig(initData.optJSONObject("sceneRisk")) }
                .onFailure { android.util.Log.w("Boot", "环节风控配置应用失败: ${it.message}") }
            // 红包群总开关：redgroup.switch 为 1 才开（缺少 redgroup 时为关）。
            redGroupEnabled = initData.optJSONObject("redgroup")?.optInt("switch", 1) == 1
            android.util.Log.i("Boot", "红包群开关: redGroupEnabled=$redGroupEnabled")

            val token = api.getToken()
            if (token.isEmpty()) {
                // Without a token the login screen is opened, this activity finishes, and nothing
                // further runs, so no page is loaded.
                android.util.Log.e("Boot", "没有登录态，退回登录页"); startActivity(Intent(this@MainActivity, LoginActivity::class.java)); finish(); return@launch
            }
            // Set before any home-page load so the local server has the credentials.
            LocalHttpServer.jwt = token
            LocalHttpServer.userId = api.getUid()

            // 在 IO 线程采集网络环境并上报登录数据；采集失败只记日志。
            launch(Dispatchers.IO) {
                // A failed collection still reports, just with an empty env object.
                val env = runCatching { EnvInfoCollector.collect(applicationContext) }
                    .onFailure { android.util.Log.w("Boot", "网络环境采集失败: ${it.message}") }
                    .getOrDefault(JSONObject())
                // This child coroutine runs alongside the risk check below, and boot does not wait
                // for it.
                api.updateLoginData(deviceId, JalnenixRisk.loginBundle(), env)
            }

            // 登录环节风控裁决
            val decision = SceneRiskGate.check("login", api.getUid().toLongOrNull() ?: 0L)
            // When blocked, the dialog shows and the home page still loads, but the heartbeat and
            // invite popup are skipped.
            if (!decision.allowed) {
                riskBlockDialog(decision.reason.ifEmpty { "设备环境异常" })
                // 拦截时仍加载首页，由弹框提示。
                if (!loaded) { loaded = true; webView.loadUrl(homeUrl) }
                return@launch
            }
            // 环节裁决通过 → 启动后台心跳定期检测。
            startRiskHeartbeat(api.getUid().toLongOrNull() ?: 0L)

            // The invite popup is only considered on this first-load path, so a recreated activity
            // never shows it.
            if (!loaded) {
                loaded = true
                webView.loadUrl(homeUrl)
                // 首次加载首页后按 sharePopup 配置决定是否弹邀请弹窗。
                checkAndShowInvitePopup(initData)
            } else {
                // JSONObject.quote turns the token into a valid JS string literal before it is
                // stored under localStorage jwt and the page reloads.
                webView.evaluateJavascript(
                    "try{localStorage.setItem('jwt'," + JSONObject.quote(token) + ");location.reload();}catch(e){}", null
                )
            }
        }
    }

    /** 按 sharePopup 配置弹出邀请弹窗。 */
    private fun checkAndShowInvitePopup(initData: JSONObject) {
        // A chain of early returns: for example, {"enabled":1,"freq":"daily"} on the first run of
        // the day passes every check and shows the default title and button text.
        val cfg = initData.optJSONObject("sharePopup")
        android.util.Log.i("InvitePopup", "sharePopup cfg=$cfg")
        if (cfg == null) { android.util.Log.w("InvitePopup", "sharePopup 为 null，跳过"); return }
        if (cfg.optInt("enabled", 0) != 1) { android.util.Log.i("InvitePopup", "sharePopup enabled!=1，跳过"); return }
        val freq = cfg.optString("freq", "once")
        if (!shouldShowInvitePopup(freq)) { android.util.Log.i("InvitePopup", "freq=$freq 本次不弹"); return }
        val title = cfg.optString("title", "邀请好友 赢现金奖励")
        val subtitle = cfg.optString("subtitle", "")
        val image = cfg.optString("image", "")
        val btnText = cfg.optString("btnText", "去邀请好友")
        // Posted to the UI thread and skipped if the activity is finishing.
        runOnUiThread { if (!isFinishing) showInvitePopup(title, subtitle, image, btnText) }
    }

    /** 弹窗频控：always 每次；daily 每日一次（按 yyyyMMdd）；其余（once）只弹一次，记在 SharedPreferences。 */
    private fun shouldShowInvitePopup(freq: String): Boolean {
        // Stores state in the invite_popup preferences file under the keys last_day and shown.
        val sp = getSharedPreferences("invite_popup", MODE_PRIVATE)
        return when (freq) {
            "always" -> true
            "daily" -> {
                // The day string uses the device time zone. The marker is written before the
                // dialog shows, so the day counts as used even if the dialog never appears.
                val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
                if (sp.getString("last_day", "") != today) { sp.edit().putString("last_day", today).apply(); true } else false
            }
            else -> { // once（默认）
                // Any freq other than always or daily, including an unknown value, behaves as
                // once.
                if (!sp.getBoolean("shown", false)) { sp.edit().putBoolean("shown", true).apply(); true } else false
            }
        }
    }

    /** 邀请弹窗，布局 dialog_invite_share，内容由 sharePopup 配置驱动。 */
    private fun showInvitePopup(title: String, subtitle: String, image: String, btnText: String) {
        // Inflated without a parent because AlertDialog supplies its own container.
        val view = layoutInflater.inflate(R.layout.dialog_invite_share, null)
        view.findViewById<TextView>(R.id.tvInviteTitle).apply {
            text = title
            // An empty title or subtitle hides its TextView instead of leaving a blank line.
            visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.tvInviteSubtitle).apply {
            text = subtitle
            visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
        val poster = view.findViewById<ImageView>(R.id.ivInvitePoster)
        // Without an image the poster view is removed from the layout.
        if (image.isNotEmpty()) ImageLoader.into(poster, image)
        else poster.visibility = View.GONE

        // The dialog is created before the button listeners are set so they can dismiss it.
        val dlg = AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        view.findViewById<TextView>(R.id.btnInviteAction).apply {
            text = btnText
            setOnClickListener {
                dlg.dismiss()
                // 切到邀请分享 tab，失败则改 location.hash。
                webView.evaluateJavascript(
                    "try{uni.switchTab({url:'/pages/share/index'});}catch(e){location.hash='#/pages/share/index';}",
                    null
                )
            }
        }
        view.findViewById<ImageView>(R.id.btnInviteClose).setOnClickListener { dlg.dismiss() }
        // A transparent window background lets the layout's own background show.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dlg.show()
    }

    /** 风控拦截提示框。 */
    private fun riskBlockDialog(reason: String) {
        // Posted to the UI thread because the heartbeat coroutine also calls it.
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            val remain = SceneRiskGate.banRemainText()
            // When banRemainText is empty, the message leaves out the retry time.
            val msg = if (remain.isEmpty())
                "当前设备环境不满足使用条件（$reason）。"
            else
                "当前设备环境不满足使用条件（$reason），请 $remain 后再试。"
            // The dialog cannot be cancelled: 退出 finishes the activity, and 知道了 only closes the
            // dialog.
            AlertDialog.Builder(this)
                .setTitle("设备环境异常")
                .setMessage(msg)
                .setNegativeButton("退出") { _, _ -> finish() }
                .setPositiveButton("知道了", null)
                .setCancelable(false)
                .show()
        }
    }

    /**
     * 后台风控心跳：间隔取 heartbeatMin 分钟，未配置（<=0）时为 5 分钟。
     * 心跳后新被封禁时弹提示框。
     */
    private fun startRiskHeartbeat(uid: Long) {
        // Prevents a second loop within one instance; a recreated activity starts its own loop
        // after the old scope is cancelled.
        if (riskHeartbeatStarted) return
        riskHeartbeatStarted = true
        lifecycleScope.launch {
            while (isActive) {
                // Read on every pass, so a config change applies from the next wait. For example,
                // 3 gives 180000 ms, and 0 or a negative value gives 300000 ms.
                val min = SceneRiskGate.heartbeatMin
                kotlinx.coroutines.delay(if (min > 0) min * 60_000L else 5 * 60_000L)
                // The snapshot is taken before the check so the dialog appears only on the change
                // into banned, and a device that was already banned gets no repeat dialog.
                val wasBanned = SceneRiskGate.isBanned()
                SceneRiskGate.check("heartbeat", uid)
                if (!wasBanned && SceneRiskGate.isBanned()) {
                    riskBlockDialog("运行中检测到作弊环境")
                }
            }
        }
    }

    /**
     * Base64url-decodes the second dot-separated segment and reads uid. A token with no dot, bad
     * Base64 or invalid JSON falls into the catch and yields "0".
     */
    private fun jwtUid(jwt: String): String = try {
        val payload = String(Base64.decode(jwt.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP))
        JSONObject(payload).optString("uid", "0")
    } catch (e: Exception) { "0" }

    /**
     * Only builds the Uri and does not create the file. The authority must match the FileProvider
     * declared for packageName, and any failure returns null.
     */
    private fun createCameraUri(): Uri? {
        return try {
            val dir = File(getExternalFilesDir(null), "uploads").apply { mkdirs() }
            val f = File(dir, "cam_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        } catch (e: Exception) { null }
    }

    /**
     * Pairs with restoreState in onCreate so WebView history survives recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Back first closes an open red-envelope group and tells H5, then steps back through WebView
     * history, and only then falls back to the default behaviour.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (hbVisible()) {
            // 红包群开着时返回：通知 H5，并收起原生流
            evalJs("try{if(typeof window.onClickHbBack==='function'){window.onClickHbBack();}}catch(e){}")
            hbHide(); return
        }
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    // ===== 广告 =====

    /** 载入 Banner，回调推 set_show_banner_Ad / clickBannerAd / onBannerAdError。 */
    fun loadBannerAd() {
        AdBootstrap.launchWithConfig(applicationContext) {
            // Returns early so no ad is requested for an activity that is finishing.
            if (isFinishing) return@launchWithConfig
            // 拉取前先显示 banner 容器
            flBanner.visibility = View.VISIBLE
            // The payload goes to H5 as a quoted JSON string, not an object. On error, single
            // quotes are removed because the reason sits inside a single-quoted literal; a reason
            // of "no fill" reaches H5 as '0,no fill'.
            AdManager.loadBanner(
                "banner", this, flAd,
                onShown = { r ->
                    flAd.visibility = View.VISIBLE
                    flBanner.visibility = View.VISIBLE
                    evalJs("try{window.set_show_banner_Ad && window.set_show_banner_Ad(" + JSONObject.quote(ecpmJson(r).toString()) + ");}catch(e){}")
                },
                onClick  = { r -> evalJs("try{window.clickBannerAd && window.clickBannerAd(" + JSONObject.quote(ecpmJson(r).toString()) + ");}catch(e){}"); },
                onError  = { reason -> flAd.removeAllViews(); flAd.visibility = View.GONE; flBanner.visibility = View.GONE; evalJs("try{window.onBannerAdError && window.onBannerAdError('0,${reason.replace("'", "")}');}catch(e){}"); }
            )
        }
    }

    /**
     * Only toggles visibility and does not load or destroy the ad.
     */
    fun setBannerVisible(show: Boolean) { flAd.visibility = if (show) View.VISIBLE else View.GONE; flBanner.visibility = if (show) View.VISIBLE else View.GONE }
    /**
     * The ad is destroyed immediately, while clearing and hiding the containers is posted to the
     * view's message queue.
     */
    fun hideBannerAd() { AdManager.destroyIn(flAd); flAd.post { flAd.removeAllViews(); flAd.visibility = View.GONE; flBanner.visibility = View.GONE } }

    /** 载入信息流，回调推 set_information_Ad / clickHbNativeAd / onNativeAdError。 */
    fun showNativeAd() {
        AdBootstrap.launchWithConfig(applicationContext) {
            if (isFinishing) return@launchWithConfig
            flNativeAd.visibility = View.VISIBLE

            // 按容器宽度（dp）请求；容器尚未布局（width=0）时退回屏宽。
            val nativeW = flNativeAd.width
            // Converts pixels to dp. For example, a 1080 px container at density 3.0 requests 360;
            // before layout the width is 0, so the screen width is used instead.
            val expressW = if (nativeW > 0) {
                nativeW / resources.displayMetrics.density
            } else {
                resources.displayMetrics.widthPixels / resources.displayMetrics.density
            }

            AdManager.loadNativeExpress(
                "native", this, flNativeAd, expressW,
                onShown = { r ->
                    flNativeAd.visibility = View.VISIBLE
                    evalJs("try{window.set_information_Ad && window.set_information_Ad(" + JSONObject.quote(ecpmJson(r).toString()) + ");}catch(e){}")
                },
                onClick  = { r -> evalJs("try{window.clickHbNativeAd && window.clickHbNativeAd(" + JSONObject.quote(ecpmJson(r).toString()) + ");}catch(e){}"); },
                onError  = { reason -> flNativeAd.removeAllViews(); flNativeAd.visibility = View.GONE; evalJs("try{window.onNativeAdError && window.onNativeAdError('0,${reason.replace("'", "")}');}catch(e){}"); }
            )
        }
    }

    /**
     * Same teardown order as hideBannerAd, applied to the native container.
     */
    fun hideNativeAd() { AdManager.destroyIn(flNativeAd); flNativeAd.post { flNativeAd.removeAllViews(); flNativeAd.visibility = View.GONE } }

    // ===== 红包群 =====
    // 红包群总开关，由 boot 按配置写入。
    companion object {
        @Volatile var redGroupEnabled: Boolean = true
    }

    /** 显示原生红包群；后台关闭红包群时不显示。 */
    fun hbShow(ids: String?, url: String?) {
        // When the switch is off, the call is ignored and the container stays hidden.
        if (!redGroupEnabled) {
            android.util.Log.w("Hongbao", "红包群后台已关闭(switch=0)，不显示原生红包群")
            return
        }
        rlRedEnvelope.visibility = View.VISIBLE
        hongbaoStream.start(ids, url)
        // The isInitialized guard stops hbShow from throwing if it is called before onCreate has
        // built the controller.
        if (::hbController.isInitialized) hbController.onOpen()
    }

    fun hbHide() {
        // Pauses the stream before hiding the container, which undoes hbShow.
        hongbaoStream.onHide()
        rlRedEnvelope.visibility = View.GONE
    }

    /** 红包面板 UI 设置。 */
    fun hbSetTitle(title: String?) { hongbaoStream.setTitleText(title) }
    fun hbSetNotice(notice: String?) { hongbaoStream.setNoticeText(notice) }
    fun hbSetGoldVisible(show: Boolean) { hongbaoStream.setGoldVisible(show) }
    fun hbSetCount(show: Boolean, text: String?) { hongbaoStream.setCountView(show, text) }
    fun hbSetCoins(text: String) { hongbaoStream.setCoins(text) }
    /** 暂停/恢复原生流，不改变红包群容器的显隐。 */
    fun hbPause() { hongbaoStream.onHide() }
    /**
     * Restarts only while the container is visible, so a hidden group is not resumed.
     */
    fun hbResume() { if (hbVisible()) hongbaoStream.onShow() }
    /** 标记红包已领取。 */
    fun hbMarkReceived() { hongbaoStream.markReceived() }

    fun hbVisible(): Boolean = rlRedEnvelope.visibility == View.VISIBLE

    /** 发奖后在红包群层上飘一个「+」字，随后移除。 */
    fun hbShowPlus() {
        // The "+" is centered on the group layer and moves up 200 px while fading over 800 ms,
        // then removes itself so repeated calls don't pile up views.
        val tv = TextView(this).apply { text = "+"; textSize = 28f; setTextColor(Color.parseColor("#E53935")) }
        rlRedEnvelope.addView(tv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        tv.animate().translationY(-200f).alpha(0f).setDuration(800).withEndAction { rlRedEnvelope.removeView(tv) }.start()
    }

    // ===== 工具 =====
    private fun evalJs(js: String) { webView.evaluateJavascript(js, null) }

    /** 是否为本地页服务（127.0.0.1:8482）的地址。 */
    private fun isLocalPage(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme ?: return false
        if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) return false
        // Uri.port returns -1 when no port is written, so the same host without the explicit port
        // is not treated as local; both http and https qualify.
        return uri.host == "127.0.0.1" && uri.port == 8482
    }

    /** 给 H5 广告回调的参数：Ecpm、SlotId、transId、SdkName，mock 聚合时另加 CustomSdkName。 */
    private fun ecpmJson(r: AdResult): JSONObject {
        // For example, "csj" maps to "pangle" and "kuaishou" to "ks", while every other name,
        // listed or not, passes through unchanged.
        val sdkName = when (r.networkName) {
            // csj 归 pangle，kuaishou 归 ks；其余原样
            "csj" -> "pangle"; "kuaishou" -> "ks"
            "pangle", "sigmob", "mediatom", "ks", "gdt", "baidu" -> r.networkName
            else -> r.networkName
        }
        // The keys match what the H5 callbacks read. CustomSdkName is added only when mediation
        // equals "mock".
        return JSONObject()
            .put("Ecpm", r.ecpm)
            .put("SlotId", r.placementId)
            .put("transId", r.reqId)
            .put("SdkName", sdkName)
            .apply { if (r.mediation == "mock") put("CustomSdkName", "mock") }
    }
}
