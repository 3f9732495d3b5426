/*
 * Stands in for a real ad gateway without loading any SDK. Banner, native and container calls are
 * posted to a main-thread handler that swaps a plain placeholder view into the container.
 * Full-screen calls show a toast and fire their callbacks after fixed delays: the reward finishes
 * after 5 s, the interstitial is dismissed after 2.5 s and the splash is dismissed after 0.3 s.
 * Every success callback gets a fresh mock result, and no method here ever calls onError.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

/**
 * Mock 实现：延时回调，不加载任何 SDK
 */
class MockAdGateway(private val ctx: Context) : AdGateway {
    override val mediation = "mock"
    /**
     * The handler is bound to the main looper, so delayed callbacks and every view change run on
     * the UI thread, whatever thread the caller used.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Every call makes a new random requestId, so the shown and click results for one view differ;
     * ecpm is always 0.0 and the placementId passed in is kept as the result's placementId.
     */
    private fun mockResult(placementId: String) = AdResult(
        reqId = "native_" + UUID.randomUUID().toString().take(12),
        networkName = "mock", ecpm = 0.0, mediation = mediation, placementId = placementId,
    )

    override fun showReward(scene: String, placementId: String,
        onComplete: (AdResult) -> Unit, onError: (String) -> Unit) {
        Toast.makeText(ctx, "模拟激励视频播放中（5秒）…", Toast.LENGTH_SHORT).show()
        // Only onComplete is ever called, 5000 ms later on the main thread.
        main.postDelayed({ onComplete(mockResult(placementId)) }, 5000)
    }

    override fun showInterstitial(scene: String, placementId: String,
        onShown: (AdResult) -> Unit, onDismiss: () -> Unit, onError: (String) -> Unit) {
        Toast.makeText(ctx, "模拟插屏广告", Toast.LENGTH_SHORT).show()
        // onShown runs at once on the caller's thread, and only the dismiss is delayed.
        onShown(mockResult(placementId))
        main.postDelayed({ onDismiss() }, 2500)
    }

    override fun loadBanner(activity: Activity, placementId: String, container: ViewGroup,
        onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit) {
        main.post {
            // Clearing first means a repeated load replaces the old placeholder instead of
            // stacking a second one.
            container.removeAllViews()
            val v = mockView(activity, "模拟 Banner 广告（30秒刷新）", 80f, Color.parseColor("#FFF3E6"), Color.parseColor("#F5504D"))
            v.setOnClickListener { onClick(mockResult(placementId)) }
            container.addView(v, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(activity, 80f)).apply {
                gravity = Gravity.CENTER
            })
            container.visibility = View.VISIBLE
            // Shown is reported only after the view is in place and visible.
            onShown(mockResult(placementId))
        }
    }

    /*
     * Mock 信息流占位：标题 + 描述，点击与展示回调 mock 结果。
     */
    override fun loadNativeExpress(activity: Activity, placementId: String, container: ViewGroup,
        widthDp: Float, onShown: (AdResult) -> Unit, onClick: (AdResult) -> Unit, onError: (String) -> Unit) {
        main.post {
            container.removeAllViews()
            val v = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.WHITE)
                setPadding(dp(activity, 12f), dp(activity, 12f), dp(activity, 12f), dp(activity, 12f))
                val title = TextView(activity).apply { text = "模拟信息流广告"; setTextColor(Color.parseColor("#222222")); textSize = 15f }
                val desc = TextView(activity).apply { text = "GroMore 真实广告位在真机 ARM 设备上展示"; setTextColor(Color.parseColor("#888888")); textSize = 12f }
                addView(title); addView(desc); setOnClickListener { onClick(mockResult(placementId)) }
            }
            // This follows the same order as the banner: add the view, make it visible, then
            // report shown.
            container.addView(v, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); container.visibility = View.VISIBLE; onShown(mockResult(placementId))
        }
    }

    override fun showSplash(activity: Activity, placementId: String, container: ViewGroup,
        onShown: (AdResult) -> Unit, onDismiss: () -> Unit, onError: (String) -> Unit) {
        // Nothing is shown and onShown is never called; the call only dismisses after 300 ms.
        main.postDelayed({ onDismiss() }, 300)
    }

    override fun destroyContainer(container: ViewGroup) {
        // This is posted like the loads, so it runs after any load already queued on the handler.
        main.post { container.removeAllViews(); container.visibility = View.GONE }
    }

    private fun mockView(activity: Activity, text: String, heightDp: Float, bg: Int, fg: Int): View =
        TextView(activity).apply { this.text = text; gravity = Gravity.CENTER; setBackgroundColor(bg); setTextColor(fg); textSize = 14f }

    /**
     * Truncates rather than rounds: with density 2.75, 80 dp is 220 px and 12 dp is 33 px.
     */
    private fun dp(activity: Activity, v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics).toInt()
}
