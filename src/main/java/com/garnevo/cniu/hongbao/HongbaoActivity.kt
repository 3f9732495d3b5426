/*
 * Shows a feed of message rows fetched as JSON from a configurable endpoint. A main-thread Handler
 * drives a rotation that adds one queued row every few seconds and trims the oldest rows. getData
 * fetches on a single worker thread; onData refills the queue and restarts addRedData, which takes
 * rows until the queue is empty and then fetches again. Type 1 rows carry a clickable envelope.
 * The click runs a countdown, an eligibility check, a rewarded ad and a retried reward settlement
 * in a main-dispatched coroutine, and the locked flag allows one such flow at a time. Lifecycle
 * callbacks pause and restart the timer, and onDestroy shuts down the worker and cancels the
 * coroutine scope.
 */
package com.garnevo.cniu.hongbao

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.garnevo.cniu.R
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.api.OpenOut
import com.garnevo.cniu.api.QxarBlockException
import com.garnevo.cniu.api.RewardResult
import com.garnevo.cniu.risk.RiskDetector
import com.garnevo.cniu.ui.RewardDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 红包消息流页面：按 Intent 参数(api, ids=APP_ID,COMPANY_CODE,UUID) 拉取 /api/redpack 消息并逐条轮播，
 * 按 HbMsg.type 渲染：1=可领红包 2=广告(Native) 3=提示文字；点击红包观看激励视频后结算金币。
 */
class HongbaoActivity : AppCompatActivity() {

    private companion object {
        const val TAG = "Hongbao"
        const val REFRESH_MS = 3000L          // addRedData 刷新间隔
        const val RESUME_DELAY_MS = 1500L     // onResume 后进入计时
        const val MAX_VIEWS = 10              // 列表最多同时显示条数
        const val FIRST_SCREEN = 4            // 首屏立即上屏的非广告条数
    }

    private lateinit var tvName: TextView
    private lateinit var llExtra: LinearLayout
    private lateinit var tvHbReceiveCount: TextView
    private lateinit var rlGoldNum: ViewGroup
    private lateinit var tvGoldNum: TextView
    private lateinit var llNotice: FrameLayout
    private lateinit var tvNotice: TextView
    private lateinit var scrollView: NestedScrollView
    private lateinit var llContent: LinearLayout

    /**
     * Every rotation callback goes through this handler, including the delayed smooth scroll, so
     * pauseScroll's removeCallbacksAndMessages(null) stops all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The claim countdown's own handler, so pauseScroll's clearing of [handler] cannot stop it. */
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs fetches in order; with the fetching flag, at most one request is
     * in flight.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var apiUrl = ""
    private var appId = "30"
    private var companyCode = "26"
    private var uuid: String? = null
    private var inited = false
    /**
     * Volatile because the io thread clears it while the main thread reads and sets it in getData.
     */
    @Volatile private var fetching = false
    /**
     * Only the main thread touches the queue: onData replaces its contents and addRedData takes
     * from the front.
     */
    private val queue = ArrayList<HbMsg>()

    /**
     * Set for the whole of runRewardFlow and cleared in its finally block, so clicks during a flow
     * are ignored.
     */
    private var locked = false
    /**
     * Stays null until preloadConfigAndCoins succeeds; while null, countdownDialog receives null
     * and the interstitial interval falls back to 60 seconds.
     */
    private var cfg: OpenOut? = null
    /**
     * Counts native slots requested over the activity's life, not visible rows, and is never
     * decreased.
     */
    private var nativeAdFilled = 0
    private val MAX_NATIVE_ADS = 3

    /**
     * Starting at zero lets the first successful claim pass the interval check, because the
     * current time minus zero exceeds any interval.
     */
    private var lastInterstitialTs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_page_red_envelope)

        tvName = findViewById(R.id.tvName)
        llExtra = findViewById(R.id.llExtra)
        tvHbReceiveCount = findViewById(R.id.tvHbReceiveCount)
        rlGoldNum = findViewById(R.id.rlGoldNum)
        tvGoldNum = findViewById(R.id.tvGoldNum)
        llNotice = findViewById(R.id.llNotice)
        tvNotice = findViewById(R.id.tvNotice)
        scrollView = findViewById(R.id.scrollView)
        llContent = findViewById(R.id.llContent)

        // 登记当前页，读 Intent 参数（api 拉取地址 + ids=appId,companyCode,uuid）
        HongbaoState.setActivity(this)
        // Must run before the first getData, since the fetch reads apiUrl, appId, companyCode and
        // uuid.
        readExtras()

        // 金币/取现按钮：调 uni 页面的提现入口（goWithdrawMoney）
        findViewById<ImageView>(R.id.ivGoldNumCash).setOnClickListener {
            HbWebHub.eval(
                "try{" +
                    "if(typeof goWithdrawMoney==='function'){goWithdrawMoney();goWithdrawMoney('');}" +
                    "else{uni&&uni.pro&&uni.pro.totap&&uni.pro.totap('home/Withdrawal/Withdrawal');}" +
                    "}catch(e){}"
            )
        }

        applyState()
        // 首次拉取数据
        handler.post { getData() }
        // Runs in parallel with the first fetch, so a claim started before it finishes sees cfg as
        // null.
        preloadConfigAndCoins()
    }

    private fun readExtras() {
        apiUrl = intent?.getStringExtra("api").orEmpty()
        // Example: "a,b,c" gives appId a, companyCode b and uuid c. A single part, or a missing
        // extra that splits into one empty string, keeps the defaults. With fewer than three
        // parts, uuid keeps its earlier value.
        val ids = intent?.getStringExtra("ids").orEmpty().split(",")
        if (ids.size >= 2) { appId = ids[0]; companyCode = ids[1] }
        if (ids.size >= 3) uuid = ids[2]
        // Trailing slashes are trimmed from the base URL so the appended path does not get a
        // doubled slash.
        if (apiUrl.isBlank()) {
            // 未传 api 时使用默认地址
            apiUrl = com.garnevo.cniu.BuildConfig.API_BASE_URL.trimEnd('/') + "/saasnext/index.php?r=/api/redpack"
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras()
        // 复用已有页：清空旧队列、旧条目与计时后按新参数重新拉取并轮播
        queue.clear(); llContent.removeAllViews()
        // Drops pending rotation steps and delayed scrolls before rescheduling.
        handler.removeCallbacksAndMessages(null)
        // With the queue now empty, addRedData calls getData, so the new parameters apply at the
        // next fetch. Before the first onData, inited is false and this run does nothing.
        handler.postDelayed(addRedData, RESUME_DELAY_MS)
    }

    // ---------------- 把 HongbaoState 同步到界面 ----------------
    fun applyState() {
        // Reads everything from HongbaoState, so calling it again reapplies the current state.
        tvName.text = HongbaoState.title
        if (HongbaoState.notice.isEmpty()) {
            llNotice.setVisibility(View.GONE)
            tvNotice.setSelected(false)
        } else {
            llNotice.setVisibility(View.VISIBLE)
            tvNotice.setSelected(true)
            tvNotice.setText(HongbaoState.notice)
        }
        llExtra.setVisibility(if (HongbaoState.countVisible) View.VISIBLE else View.GONE)
        tvHbReceiveCount.setText(HongbaoState.countText)
        rlGoldNum.setVisibility(if (HongbaoState.goldVisible) View.VISIBLE else View.GONE)
    }

    private fun pauseScroll() {
        handler.removeCallbacksAndMessages(null) // 清理计时器，停止滚动
    }

    // ================= addRedData：按队列逐条注入消息 =================
    private val addRedData = object : Runnable {
        override fun run() {
            // Before the first successful onData, the runnable exits without rescheduling.
            if (!inited) return
            // Returns without rescheduling itself. onData restarts the timer when the fetch ends,
            // with or without a new batch.
            if (queue.isEmpty()) { getData(); return }   // 队列空则再取一批
            llContent.addView(buildItemView(queue.removeAt(0)))
            // Trims from the top: adding an eleventh row removes the child at index 0.
            while (llContent.childCount > MAX_VIEWS) llContent.removeViewAt(0)
            llContent.requestLayout()
            // The 50 ms delay lets the new row lay out first. The large offset reaches the bottom
            // because NestedScrollView clamps the scroll to its range.
            handler.postDelayed({ scrollView.smoothScrollBy(0, 10000) }, 50)
            // Reschedules itself, so one call keeps the rotation going until pauseScroll or an
            // empty queue.
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    // ---------------- getData：拉取红包消息流（GET apiUrl + 请求头，返回 data[]） ----------------
    private fun getData() {
        // getData is called only from main-thread code, so checking and setting this flag here
        // cannot race with another caller.
        if (fetching) return
        fetching = true
        io.execute {
            var list: List<HbMsg>? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // These timeouts bound how long fetching stays true after a request hangs.
                    connectTimeout = 60000
                    readTimeout = 30000
                    setRequestProperty("app-id", appId)
                    setRequestProperty("company-code", companyCode)
                    setRequestProperty("game-type", "2")
                    uuid?.let { setRequestProperty("uuid", it) }
                }
                // Any non-200 status leaves list null.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream?.use { s -> s.bufferedReader().use { it.readText() } }
                        .orEmpty()
                    // An empty or non-object body throws into the catch block. A missing or
                    // non-array "data" leaves list null.
                    val data = JSONObject(body).optJSONArray("data")
                    if (data != null) {
                        val arr = ArrayList<HbMsg>(data.length())
                        // getJSONObject throws on a non-object element, which discards the whole
                        // batch.
                        for (i in 0 until data.length()) arr.add(HbMsg.parse(data.getJSONObject(i)))
                        list = arr
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "redpack fetch fail: ${e.message}")
            } finally { conn?.disconnect() }
            // Cleared before posting, so a getData from onData's caller can start another fetch
            // right away. Once onDestroy has shut io down the result is dropped.
            fetching = false
            // onData runs on the main thread, where the queue and views are touched.
            handler.post { if (!io.isShutdown) onData(list) }
        }
    }

    private fun onData(list: List<HbMsg>?) {
        // A null list, from failure or missing data, leaves the queue and the view untouched; once
        // the rotation has started, the timer is still restarted so addRedData fetches again.
        if (list == null) { if (inited) { pauseScroll(); handler.postDelayed(addRedData, REFRESH_MS) }; return }
        // Replaces rather than appends, so unshown rows from the previous batch are dropped.
        queue.clear()
        queue.addAll(list)                       // 覆盖旧队列
        // The first screen is filled only when the list is empty, so a later batch adds rows only
        // through addRedData. Type 2 rows are skipped here; the rows shown here leave the queue.
        if (llContent.childCount == 0) {         // 首屏只取前 FIRST_SCREEN 条非广告
            var count = 0
            for (m in list) {
                if (count >= FIRST_SCREEN) break
                // Example: types [2,1,3,1,1,1] show the second through fifth rows; the queue keeps
                // the leading type 2 and the last type 1.
                if (m.type != 2) { llContent.addView(buildItemView(m)); queue.remove(m); count++ }
            }
        }
        // Set only after the first non-null result, which lets addRedData and onResume act.
        inited = true
        pauseScroll()    // 3s 后开始轮播
        handler.postDelayed(addRedData, REFRESH_MS)
    }

    /** 按 HbMsg.type 渲染：1=可领 2=广告 3=提示文字。 */
    private fun buildItemView(m: HbMsg): View {
        // Passing the parent with attachToRoot false gives the row LinearLayout params while
        // addView stays with the caller.
        val v = LayoutInflater.from(this).inflate(R.layout.view_item_red_envelope, llContent, false)
        v.findViewById<TextView>(R.id.tvName).text = m.nickname
        AvatarLoader.load(v.findViewById<ImageView>(R.id.ivAvatar), m.avatar)
        val tvDesc = v.findViewById<TextView>(R.id.tvDesc)
        val iv = v.findViewById<ImageView>(R.id.ivRedClick)
        val adBox = v.findViewById<FrameLayout>(R.id.layoutAd)
        // For any type other than 1, 2 or 3, only the name and avatar are set.
        when (m.type) {
            1 -> {   // 可领红包：红包图标，点击播广告领金币
                iv.visibility = View.VISIBLE
                iv.setImageResource(R.mipmap.icon_red_envelope_receive)
                // The listener captures this row's message and icon, so the claimed image is drawn
                // on the row that was clicked.
                iv.setOnClickListener { onPacketClick(m, iv) }
            }
            2 -> { adBox.visibility = View.VISIBLE; fillNativeAd(adBox) }   // 广告条：Native 填入（封顶）
            3 -> { tvDesc.visibility = View.VISIBLE; tvDesc.text = m.msg }
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // Restarts only after data has arrived, after a 1.5 s delay.
        if (inited) { pauseScroll(); handler.postDelayed(addRedData, RESUME_DELAY_MS) }
    }

    /**
     * Pausing removes the timer, so no rows are injected while the page is hidden.
     */
    override fun onPause() { super.onPause(); pauseScroll() }

    override fun onDestroy() {
        super.onDestroy()
        pauseScroll()
        // shutdownNow interrupts a running fetch, and the isShutdown check when posting drops any
        // late result.
        io.shutdownNow()
        scope.cancel()   // 结束仍在进行的金币预拉与领取流程
        // Clears the registration only if it is still this instance, so a newer page's
        // registration is kept.
        if (HongbaoState.activity === this) HongbaoState.setActivity(null)
    }

    /** 返回 → 回传 uni webview 的 onClickHbBack。 */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        HbWebHub.eval(
            "try{if(typeof window.onClickHbBack==='function'){window.onClickHbBack();}" +
                "else{window.android&&window.android.switchRedEnvelope(0,'','');}}catch(e){}"
        )
        finishSafely()
    }

    fun finishSafely() { if (!isFinishing) finish() }


    // ================= 广告配置预拉 + 金币回填 =================
    private fun preloadConfigAndCoins() {
        val api = ApiClient(applicationContext)
        scope.launch {
            try {
                // The balance request runs on the IO dispatcher. openOut below is called without
                // withContext, so it runs in the main-dispatched coroutine.
                val coins: String? = withContext(Dispatchers.IO) { api.coins() }
                // A null or blank balance keeps the current text.
                if (!coins.isNullOrBlank()) tvGoldNum.text = coins   // 回填"我的金币"余额
            } catch (e: Exception) { /* 金币拉不到保留默认 */ }
            try { cfg = api.openOut() } catch (e: Exception) { /* 配置拉不到走默认值 */ }
        }
    }

    /**
     * 【我收到的红包】点击 → 倒计时提示弹窗 → 广告 → reward 结算 → 金币弹窗（+插屏）。
     */
    private fun onPacketClick(msg: HbMsg, icon: ImageView) {
        Log.i(TAG, "onPacketClick locked=$locked type=${msg.type} nickname=${msg.nickname}")
        // This check only stops the countdown from opening; runRewardFlow checks again, because
        // the countdown can end after another flow has started.
        if (locked) return
        // Uses countdownHandler so that onPause's pauseScroll does not cancel the countdown.
        HongbaoRewardController.countdownDialog(this, countdownHandler, cfg) { runRewardFlow(msg, icon) }
    }

    private fun fillNativeAd(container: FrameLayout) {
        // Example: the fourth type 2 row of the page's lifetime gets a hidden container and no ad
        // request.
        if (nativeAdFilled >= MAX_NATIVE_ADS) { container.visibility = View.GONE; return }
        nativeAdFilled++
        AdBootstrap.launchWithConfig(applicationContext) {
            // The config callback can arrive after the page has started finishing, so it stops
            // here.
            if (isFinishing) return@launchWithConfig
            val dm = resources.displayMetrics
            // Used when the container is not measured yet: 1080 px at density 3 gives 360 − 16 =
            // 344 dp.
            val fallbackDp = dm.widthPixels / dm.density - 16f
            // post delays reading the width until after a layout pass.
            container.post {
                val w = container.width
                val wDp = if (w > 0) w / dm.density else fallbackDp
                AdManager.loadNativeExpress(
                    "native", this@HongbaoActivity, container, wDp,
                    { }, { }, { container.visibility = View.GONE }
                )
            }
        }
    }

    /** 校验资格 → 激励视频 → reward 结算（失败重试）→ 金币弹窗 + 插屏。 */
    private fun runRewardFlow(msg: HbMsg, icon: ImageView) {
        if (locked) return
        locked = true
        // The non-cancelable dialog blocks input during the flow, and the finally block dismisses
        // it on every exit.
        val waiting = AlertDialog.Builder(this)
            .setTitle("正在校验领取资格…")
            .setMessage("请稍候")
            .setCancelable(false)
            .show()

        // 更新等待弹窗的标题与文案
        fun setPhase(title: String, message: String) {
            if (!isFinishing && waiting.isShowing) {
                waiting.setTitle(title)
                waiting.findViewById<TextView>(android.R.id.message)?.text = message
            }
        }

        // 关闭等待弹窗并提示失败原因
        fun failDialog(title: String, message: String) {
            // Skipped once the activity is finishing or destroyed, so no dialog is shown on a dead
            // window.
            if (isFinishing || isDestroyed) return
            runCatching { waiting.dismiss() }
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("我知道了", null)
                .show()
        }

        scope.launch {
            try {
                val api = ApiClient(applicationContext)
                setPhase("广告加载中…", "正在获取广告配置")
                AdBootstrap.ensure(applicationContext)
                setPhase("广告加载中…", "正在校验领取资格")
                try {
                    // QxarBlockException is reported with its own message, separately from other
                    // errors, which get a network message.
                    api.getView("red_box", RiskDetector.flags(applicationContext))
                } catch (e: QxarBlockException) {
                    failDialog("暂时无法领取", e.message ?: "未通过安全校验")
                    return@launch
                } catch (e: Exception) {
                    Log.e(TAG, "getView 异常: ${e.message}")
                    failDialog("网络异常", "领取资格校验失败，请检查网络后重试")
                    return@launch
                }

                setPhase("广告加载中…", "请完整观看，退出将无法获得奖励")
                // Caps the ad wait at 45 s; on timeout the result is null and the flow ends with a
                // failure dialog.
                val result: AdResult? = withTimeoutOrNull(45000L) { AdManager.awaitReward("reward") }
                if (result == null) {
                    failDialog("广告加载失败", "广告暂时不可用或加载超时，请稍后再试")
                    return@launch
                }

                setPhase("正在结算奖励…", "请勿关闭页面")
                var reward: RewardResult? = null
                var tries = 0
                // Up to 8 attempts with a 2 s pause after each ordinary failure, which adds up to
                // 16 s of delay on top of the request times.
                while (reward == null && tries < 8) {
                    tries++
                    try {
                        reward = api.reward(
                            result.reqId,
                            msg.nickname + "_" + System.nanoTime(),
                            result.mediation,
                            result.placementId,
                            result.networkName,
                            result.ecpm
                        )
                    } catch (e: QxarBlockException) {
                        runCatching { waiting.dismiss() }
                        failDialog("暂无法发放奖励", e.message ?: "设备环境校验未通过")
                        return@launch
                    } catch (e: Exception) {
                        Log.w(TAG, "reward 结算失败第 $tries 次: ${e.message}")
                        delay(2000L)
                    }
                }
                runCatching { waiting.dismiss() }
                // Still null after the retries means the ad finished but settlement was never
                // confirmed.
                if (reward == null) {
                    failDialog("奖励结算中", "广告已观看完成，奖励可能稍后到账，请在金币明细中查看")
                    return@launch
                }

                icon.setImageResource(R.mipmap.icon_red_envelope_received)
                // Set after setOnClickListener made the icon clickable, so the claimed row no
                // longer reacts to clicks.
                icon.isClickable = false
                tvGoldNum.text = fmtCoin(reward.balance)
                // The count line is updated only when totalCount is positive.
                if (reward.totalCount > 0) HongbaoState.setCount(true, "红包领取次数：${reward.showCount}/${reward.totalCount}")
                val bean = JSONObject()
                    .put("unclaimed_coins", fmtCoin(reward.coins))
                    .put("state", 5)
                    .put("desc", "今日已领 ${reward.showCount}/${reward.totalCount} 个")
                    .toString()
                RewardDialog(this@HongbaoActivity).showAd(bean)

                // 插屏按配置间隔（秒）限频
                val intervalSec = cfg?.interstitialInterval ?: 60
                val now = System.currentTimeMillis()
                // Example: with a 60 s interval and the last interstitial 30 s ago, 30000 < 60000,
                // so none is shown.
                if (now - lastInterstitialTs >= intervalSec * 1000L) {
                    lastInterstitialTs = now
                    AdManager.showInterstitial("after_reward", null, { }, { }, { })
                }
            } catch (e: Exception) {
                Log.e(TAG, "runRewardFlow 异常: ${e.message}", e)
                failDialog("领取失败", "发生异常：${e.message ?: "未知错误"}，请稍后再试")
            } catch (e: Throwable) {
                Log.e(TAG, "runRewardFlow 严重异常: ${e.message}", e)
                failDialog("领取失败", "发生异常，请稍后再试")
            } finally {
                // Runs on every exit, including cancellation, so a later click can start a new
                // flow.
                locked = false
                runCatching { if (waiting.isShowing) waiting.dismiss() }
            }
        }
    }

}
