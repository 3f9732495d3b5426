/*
 * Runs a self-scrolling feed card that fetches messages from a stream endpoint and adds one item
 * every few seconds. start builds the endpoint address and calls getData, which reads the stream
 * on a single background thread and posts the result to onData on the main thread. onData refills
 * the queue, fills the first screen, and schedules addRedData. addRedData takes the head of the
 * queue, builds a card by message type, trims old cards, scrolls, and schedules itself again. All
 * view and queue work runs on the main-looper handler, and pauseScroll cancels every pending step
 * at once.
 */
package com.garnevo.cniu.hongbao

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garnevo.cniu.BuildConfig
import com.garnevo.cniu.R
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.api.ApiClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 红包首页卡片 —— 内置无限向下滚动的"圈牛"红包流。
 *
 * 条目直接 inflate R.layout.view_item_red_envelope（自带 layoutAd（FrameLayout）+ ivRedClick），
 * 加进 NestedScrollView 内的 llContent。
 *
 * API：/hongbao/stream 返回 comment/avatar/nickname/type。
 *   - 本地维护队列：读到的数据存起来，每 3 秒从队列取一条加入；队列空了才去读流接口
 *   - type=1 红包图标（可点） / type=2 广告占位（广告真实填充，上限 10） / type=3 评论文字
 *   - 滚动时看到红包图标可点（点击回调给 Activity）
 */
class HongbaoStreamView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    // ── 对 Activity 暴露的回调 ──
    /** 点击红包（type=1）图标 */
    var onEnvelopeClick: ((HbMsg) -> Unit)? = null
    /** 点金币区域 rlGoldNum */
    var onGoldClick: (() -> Unit)? = null
    /** 点 ivGoldNumCash（提现） */
    var onWithdrawClick: (() -> Unit)? = null
    /** 点标题卡片 layoutUser */
    var onTitleClick: (() -> Unit)? = null

    // ── 视图 ──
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
     * Every queue and view change goes through this main-thread handler, so pauseScroll clearing
     * all of its callbacks stops the whole feed loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread means fetches never run in parallel, and shutdown stops it for good.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var apiUrl = ""
    private var appId = "30"
    private var companyCode = "26"
    /**
     * Sent as the uuid header only when start received a third comma-separated part.
     */
    private var uuid: String? = null
    /**
     * Set once by start; onShow, onHide and addRedData do nothing until then.
     */
    private var inited = false
    /**
     * Set on the main thread and cleared on the io thread, which is why it is volatile; while
     * true, further getData calls return at once.
     */
    @Volatile private var fetching = false

    /**
     * Only read and changed on the main thread, by addRedData and onData.
     */
    private val queue = ArrayList<HbMsg>()

    /**
     * When the queue is empty this fetches and returns without scheduling itself, so the loop
     * waits until onData posts it again.
     */
    private val addRedData: Runnable = object : Runnable {
        override fun run() {
            if (!inited) return
            if (queue.isEmpty()) {
                getData(); return
            }
            val msg = queue.removeAt(0)
            val itemView = buildItemView(msg)
            llContent.addView(itemView)
            // 超过上限就移除最老的卡，并销毁其中的广告、归还广告计数
            while (llContent.childCount > MAX_VIEWS) {
                val removed = llContent.getChildAt(0)
                llContent.removeViewAt(0)
                (removed as? ViewGroup)?.findViewById<FrameLayout>(R.id.layoutAd)?.let { h ->
                    if (h.childCount > 0) {
                        AdManager.destroyIn(h)
                        h.removeAllViews()
                        // The count drops only when the evicted slot still held an ad view,
                        // because failed loads already gave their count back.
                        if (nativeAdFilled > 0) nativeAdFilled--
                    }
                }
            }
            llContent.requestLayout()
            // The short delay lets the new card be laid out first; the large delta moves the view
            // toward its newest content.
            handler.postDelayed({ scrollView.smoothScrollBy(0, 10000) }, 50)
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    /**
     * Needs the page layout inflated first, so init calls it right after inflating.
     */
    private fun bindViews() {
        tvName = findViewById(R.id.tvName)
        llExtra = findViewById(R.id.llExtra)
        tvHbReceiveCount = findViewById(R.id.tvHbReceiveCount)
        rlGoldNum = findViewById(R.id.rlGoldNum)
        tvGoldNum = findViewById(R.id.tvGoldNum)
        llNotice = findViewById(R.id.llNotice)
        tvNotice = findViewById(R.id.tvNotice)
        scrollView = findViewById(R.id.scrollView)
        llContent = findViewById(R.id.llContent)

        findViewById<ImageView>(R.id.ivGoldNumCash).setOnClickListener { onWithdrawClick?.invoke() }
        findViewById<View>(R.id.layoutUser).setOnClickListener { onTitleClick?.invoke() }
        rlGoldNum.setOnClickListener { onGoldClick?.invoke() }
    }

    // ── 开始：ids = "appId,companyCode,uuid"，只负责拉流 ──
    fun start(params: String?, url: String?) {
        // A repeat call only resumes scrolling; the new params and url are ignored.
        if (inited) { onShow(); return }
        val ids = params ?: ""
        // For example, "x,y" sets appId and companyCode and leaves uuid null, "x,y,z" also sets
        // uuid, and a single part keeps the defaults.
        val parts = ids.split(",")
        if (parts.size >= 2) { appId = parts[0]; companyCode = parts[1] }
        if (parts.size >= 3) uuid = parts[2]
        // 流接口地址：固定域名 + 路径，不使用传入的 url
        apiUrl = com.garnevo.cniu.BuildConfig.API_BASE_URL.trimEnd('/') +
            "/saasnext/index.php?r=/api/qxar/hongbao/stream&size=50"
        inited = true
        Log.i(TAG, "redpack start ids=$ids url=$apiUrl")
        // The first addRedData is scheduled only once this fetch reaches onData.
        getData()
    }

    fun setTitleText(title: String?) { if (!title.isNullOrEmpty()) tvName.text = title }
    fun setNoticeText(notice: String?) {
        if (notice.isNullOrEmpty()) { llNotice.visibility = GONE; tvNotice.isSelected = false }
        else { llNotice.visibility = VISIBLE; tvNotice.isSelected = true; tvNotice.text = notice }
    }
    fun setGoldVisible(show: Boolean) { rlGoldNum.visibility = if (show) VISIBLE else GONE }
    fun setCountView(show: Boolean, text: String?) {
        llExtra.visibility = if (show) VISIBLE else GONE
        if (!text.isNullOrEmpty()) tvHbReceiveCount.text = text
    }
    fun setCoins(text: String?) { if (!text.isNullOrEmpty()) tvGoldNum.text = text }

    /** 领取成功：把当前点击的红包图标换成已开封 */
    fun markReceived() {
        // Only the most recently tapped icon is changed; before any tap this does nothing.
        currentClickView?.apply { setImageResource(R.mipmap.icon_red_envelope_received); isClickable = false }
    }
    private var currentClickView: ImageView? = null

    /** 页面可见时延迟恢复滚动，隐藏时暂停。 */
    fun onShow() {
        if (!inited) return
        // Clearing first means the append loop is never scheduled twice.
        pauseScroll()
        handler.postDelayed(addRedData, RESUME_DELAY_MS)
    }
    fun onHide() {
        if (!inited) return
        pauseScroll()
    }
    /**
     * Also removes a pending onData post from getData, so a result that arrives while paused is
     * dropped; the next addRedData finds an empty queue and fetches again.
     */
    private fun pauseScroll() { handler.removeCallbacksAndMessages(null) }

    /** 脱离窗口时停止滚动。 */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pauseScroll()
    }
    fun shutdown() {
        pauseScroll()
        // After this, io.isShutdown makes getData throw away any result it posts.
        io.shutdownNow()
    }

    // ── 拉流 ──
    private fun getData() {
        // Checked and set on the main thread before the background task starts.
        if (fetching) return
        fetching = true
        io.execute {
            var list: List<HbMsg>? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 60000; readTimeout = 30000
                    setRequestProperty("app-name", BuildConfig.APP_NAME)
                    setRequestProperty("app-version", BuildConfig.APP_VERSION)
                    setRequestProperty("platform", BuildConfig.PLATFORM)
                    setRequestProperty("game-type", "2")
                    uuid?.let { setRequestProperty("uuid", it) }
                }
                if (conn.responseCode == 200) {
                    // An empty or missing body makes JSONObject throw, and the catch turns that
                    // into a null list.
                    val body = conn.inputStream?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
                    val root = JSONObject(body)
                    val dataObj = root.optJSONObject("data")
                    // Accepts either "data" as an array or "data" as an object with a "list"
                    // array; any other shape gives null and logs -1 items.
                    val arr: JSONArray? = when {
                        root.optJSONArray("data") != null -> root.optJSONArray("data")
                        dataObj?.optJSONArray("list") != null -> dataObj.optJSONArray("list")
                        else -> null
                    }
                    Log.i(TAG, "redpack stream url=$apiUrl items=${arr?.length() ?: -1}")
                    if (arr != null) {
                        val l = ArrayList<HbMsg>(arr.length())
                        // One element that is not an object throws, which discards the whole
                        // batch.
                        for (i in 0 until arr.length()) l.add(HbMsg.parse(arr.getJSONObject(i)))
                        list = l
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "redpack fetch fail: ${e.message}")
            } finally { conn?.disconnect() }
            // Cleared before posting so a fetch can start again. A null list (non-200 status, bad
            // JSON or an exception) reaches onData as null. After shutdown the result is dropped.
            fetching = false
            handler.post { if (!io.isShutdown) onData(list) }
        }
    }

    private fun onData(list: List<HbMsg>?) {
        // A failed fetch restarts the loop too, so addRedData fetches again 3 s later.
        if (list == null) { pauseScroll(); handler.postDelayed(addRedData, REFRESH_MS); return }
        // Replaces the queue wholesale, so items not yet shown from the previous batch are
        // dropped.
        queue.clear(); queue.addAll(list)
        // 首屏占位：列表为空时先塞几条卡，之后由 addRedData 逐条追加
        if (llContent.childCount == 0) {
            // For example, a batch of types 2,3,1,3,3,1 shows the four items 3,1,3,3 at once and
            // leaves 2 and 1 in the queue.
            var added = 0
            for (msg in list) {
                if (added >= FIRST_SCREEN) break
                // 首屏跳过广告卡
                if (msg.type == 2) continue
                llContent.addView(buildItemView(msg))
                // Removes the first element equal to msg, so what the queue holds depends on HbMsg
                // equality.
                queue.remove(msg)   // 已上屏的不再由 addRedData 重复追加
                added++
            }
        }
        pauseScroll()
        handler.postDelayed(addRedData, REFRESH_MS)
    }

    private fun buildItemView(msg: HbMsg): View {
        // Inflated with llContent as parent but not attached, so it gets llContent's layout params
        // and addRedData or onData adds it.
        val item = LayoutInflater.from(context).inflate(R.layout.view_item_red_envelope, llContent, false)
        item.findViewById<TextView>(R.id.tvName).text = msg.nickname
        AvatarLoader.load(item.findViewById(R.id.ivAvatar), msg.avatar, msg.nickname)
        val tvDesc = item.findViewById<TextView>(R.id.tvDesc)
        val ivRed = item.findViewById<ImageView>(R.id.ivRedClick)
        val layoutAd = item.findViewById<FrameLayout>(R.id.layoutAd)
        // Any other type value gives a card that shows only the name and avatar.
        when (msg.type) {
            1 -> {
                ivRed.visibility = VISIBLE
                ivRed.setImageResource(R.mipmap.icon_red_envelope_receive)
                ivRed.setOnClickListener {
                    // Stored so that markReceived knows which icon to change after a claim
                    // succeeds.
                    currentClickView = ivRed
                    onEnvelopeClick?.invoke(msg)
                }
            }
            2 -> {
                // 广告卡 —— 原生信息流广告填进 layoutAd
                layoutAd.visibility = VISIBLE
                fillNativeAd(layoutAd)
            }
            3 -> { tvDesc.visibility = VISIBLE; tvDesc.text = msg.msg }
        }
        return item
    }

    private fun fillNativeAd(container: FrameLayout) {
        // For example, once 10 ads are counted, the next ad card hides its container and loads
        // nothing.
        if (nativeAdFilled >= MAX_NATIVE_ADS) { container.visibility = GONE; return }
        // Counted before loading and given back on load failure or when addRedData evicts a card
        // that holds an ad.
        nativeAdFilled++
        val act = context as? Activity ?: return
        AdBootstrap.launchWithConfig(act.applicationContext) {
            if (act.isFinishing) return@launchWithConfig
            val dm = resources.displayMetrics
            // Fallback width, for example 1080 px at density 3 gives 360 − 16 = 344 dp.
            val widthDp = (dm.widthPixels / dm.density) - 16f
            container.post {
                // 容器已测量则用实际宽度，否则用屏宽减边距
                val w = container.width.takeIf { it > 0 }
                val realWidthDp = if (w != null) w / dm.density else widthDp
                AdManager.loadNativeExpress("native", act, container, realWidthDp,
                    { r ->
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching {
                                ApiClient(act.applicationContext)
                                    .reportSecondary("feed", "Native", r.ecpm, r.placementId, r.reqId, r.networkName)
                            }
                        }
                    },
                    { },
                    {
                        // 加载失败 → 隐藏红包位（避免留白），并归位计数，让下一次滚动流可重试
                        container.removeAllViews()
                        container.visibility = GONE
                        if (nativeAdFilled > 0) nativeAdFilled--
                    }
                )
            }
        }
    }
    /**
     * Shared by fillNativeAd and addRedData's eviction; only changed on the main thread.
     */
    private var nativeAdFilled = 0

    init {
        // Attaches the page layout to this view, which bindViews relies on.
        LayoutInflater.from(context).inflate(R.layout.view_page_red_envelope, this, true)
        bindViews()
    }

    companion object {
        private const val TAG = "Hongbao"
        /**
         * Also the retry interval after a failed fetch and the delay before the first append after
         * onData.
         */
        private const val REFRESH_MS = 3000L
        // llContent 最多保留的卡片数
        private const val MAX_VIEWS = 10
        // onShow 后恢复滚动的延迟
        private const val RESUME_DELAY_MS = 1500L
        // 真广告上限 —— 超过就不再填广告位（自动隐藏）
        private const val MAX_NATIVE_ADS = 10
        // 首屏先塞几条非广告卡
        private const val FIRST_SCREEN = 4
    }
}
