/*
 * Wraps one Dialog; showAd sets pop_ad_reward again and binds fresh listeners on each call, so one
 * RewardDialog can be shown more than once. Callbacks that are not passed default to no-ops.
 */
package com.garnevo.cniu.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.garnevo.cniu.R
import org.json.JSONObject

/**
 * 金币奖励弹窗（pop_ad_reward）：showAd(json) 显示 unclaimed_coins 与 desc。
 * 开心收下 → onResult(false)、onClose(true)、onConfirm()；小额提现 → onResult(true)、onClose(true)、onConfirm()；
 * 关闭 → onClose(false)、onCancel()。每个按钮都先关闭弹窗再回调。
 */
class RewardDialog(
    act: Activity,
    private val onResult: (Boolean) -> Unit = {},
    private val onClose: (Boolean) -> Unit = {},
    private val onCancel: () -> Unit = {},
    private val onConfirm: () -> Unit = {},
) {
    private val dialog = Dialog(act, R.style.RewardDialogTheme)

    fun showAd(json: String?) {
        // Text that is not a JSON object shows an empty dialog rather than failing.
        val bean = runCatching { JSONObject(json.orEmpty()) }.getOrDefault(JSONObject())
        dialog.setContentView(R.layout.pop_ad_reward)
        // Back presses and outside taps do nothing, so only the three buttons close it.
        dialog.setCancelable(false)
        // The coin text is shown as sent, or "0" when the key is missing.
        dialog.findViewById<TextView>(R.id.tvCount).text = bean.optString("unclaimed_coins", "0")
        val desc = bean.optString("desc")
        // An empty desc hides the line entirely.
        dialog.findViewById<TextView>(R.id.tvDesc).apply { text = desc; visibility = if (desc.isEmpty()) View.GONE else View.VISIBLE }
        dialog.findViewById<View>(R.id.btnReceiveKxsx).setOnClickListener { end { onResult(false); onClose(true); onConfirm() } }
        dialog.findViewById<View>(R.id.btnSmallWithdrawal).setOnClickListener { end { onResult(true); onClose(true); onConfirm() } }
        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener { end { onClose(false); onCancel() } }
        dialog.show()
    }

    // dismiss runs before the callbacks, so they already see the dialog closed.
    private fun end(then: () -> Unit) {
        dialog.dismiss()
        then()
    }
}
