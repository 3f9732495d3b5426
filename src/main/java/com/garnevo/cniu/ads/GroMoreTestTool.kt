/*
 * Adds a small floating "广告测试" label to the top-right of an Activity's content view when the
 * current ad config enables gromoreTest. Tapping the label launches the GroMore test tool, and a
 * launch failure is shown as a toast.
 */
package com.garnevo.cniu.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.bytedance.mtesttools.api.TTMediationTestTool

/**
 * 广告测试工具入口
 * 对接 GroMore 测试工具 SDK（TTMediationTestTool）。
 * 当前配置的 gromoreTest=true 时，在页面右上角显示浮动入口，点击打开测试工具。
 */
object GroMoreTestTool {
    private const val TAG_VIEW = "gm_test_entry"

    /** 仅在 gromoreTest 开启时显示浮动入口 */
    fun install(activity: Activity) {
        // If no config is loaded yet, or test mode is off, nothing is added.
        val cfg = AdSdkConfig.current ?: return
        if (!cfg.gromoreTest) return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (root.findViewWithTag<View>(TAG_VIEW) != null) return // 重建 Activity 防重复
        val tv = TextView(activity).apply {
            tag = TAG_VIEW
            text = "广告测试"
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4))
            setBackgroundColor(0x99333333.toInt())
            setOnClickListener { open(activity) }
        }
        root.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.TOP
            topMargin = dp(activity, 96)
            rightMargin = dp(activity, 8)
        })
    }

    private fun open(activity: Activity) {
        // Any exception from the launch is caught so a tap never crashes the page, and its message
        // goes into the toast.
        runCatching {
            TTMediationTestTool.launchTestTools(activity, null)
        }.onFailure {
            Toast.makeText(activity, "测试工具启动失败: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rounds to the nearest pixel: with density 2.75, 8 dp gives 22.5, which becomes 22, and 96 dp
     * gives 264.
     */
    private fun dp(a: Activity, v: Int) =
        (v * a.resources.displayMetrics.density + 0.5f).toInt()
}
