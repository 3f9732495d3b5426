/*
 * Non-cancelable loading overlay built once per instance; show and close may each be called again.
 */
package com.garnevo.cniu.ui

import android.app.Activity
import android.app.Dialog
import com.garnevo.cniu.R

/** 激励视频"正在加载中"蒙版（pop_ad_reward_loading），不可手动取消，由 close() 关闭。 */
class RewardLoadingDialog(act: Activity) {
    private val dialog = Dialog(act, R.style.RewardDialogTheme).apply {
        setContentView(R.layout.pop_ad_reward_loading)
        setCancelable(false)
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() { dialog.show() }

    /**
     * Does nothing when the dialog is not showing.
     */
    fun close() { if (dialog.isShowing) dialog.dismiss() }
}
