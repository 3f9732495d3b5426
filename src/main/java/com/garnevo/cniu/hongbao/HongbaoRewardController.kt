/*
 * Runs the claim flow for a tapped red packet in the stream view. A countdown dialog gates entry.
 * A main-thread coroutine then shows a waiting dialog, checks eligibility with the server, waits
 * for a rewarded ad, passes a scene risk gate and settles the reward with retries. On success it
 * updates the stream's card, coins and counter, then shows a coin dialog and a rate-limited
 * interstitial. The locked and adPlaying flags are shared by onPacket and runRewardFlow so a
 * second tap cannot start a parallel flow, and the finally block clears both.
 */
package com.garnevo.cniu.hongbao

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.api.OpenOut
import com.garnevo.cniu.api.QxarBlockException
import com.garnevo.cniu.api.RewardResult
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.risk.RiskDetector
import com.garnevo.cniu.risk.SceneRiskGate
import com.garnevo.cniu.ui.RewardDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * MainActivity 红包群（HongbaoStreamView）的领取流程：点击红包 → 倒计时弹窗 → 资格校验 → 激励视频
 * → reward 结算 → 卡片已领、金币、次数、金币弹窗（+插屏）。与 HongbaoActivity 的流程相同。
 */
class HongbaoRewardController(
    private val act: Activity,
    private val api: ApiClient,
    private val stream: HongbaoStreamView,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Coroutines here resume on the main thread, so the flow can touch dialogs and stream views
     * between suspend calls without switching threads.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Filled by onOpen or lazily by runRewardFlow; while null, the countdown dialog and the
     * interstitial interval fall back to their defaults.
     */
    private var cfg: OpenOut? = null
    private var locked = false
    private var adPlaying = false
    /**
     * Starting at 0 means the first successful reward always passes the interval check, since now
     * minus 0 far exceeds any interval.
     */
    private var lastInterstitialTs = 0L

    /** 打开红包群：回填"我的金币"余额并预拉配置（同 HongbaoActivity.preloadConfigAndCoins）。 */
    fun onOpen() {
        scope.launch {
            try {
                val coins = api.coins()
                if (!coins.isNullOrBlank()) stream.setCoins(coins)
            } catch (e: Exception) { /* 金币拉不到保留默认 */ }
            // If openOut throws, cfg stays null and the flow retries it once before settling.
            try { cfg = api.openOut() } catch (e: Exception) { /* 配置拉不到走默认值 */ }
        }
    }

    /** 点击红包（type=1）→ 倒计时提示弹窗 → runRewardFlow。 */
    fun onPacket(msg: HbMsg) {
        Log.i("HongbaoReward", "onPacket locked=$locked adPlaying=$adPlaying nickname=${msg.nickname}")
        // Taps are ignored while a flow is running or an ad is playing.
        if (locked || adPlaying) return
        countdownDialog(act, handler, cfg) {
            // Checked again because a flow may have started during the countdown.
            if (locked) return@countdownDialog
            // Set before the coroutine starts, so a second countdown finishing meanwhile returns
            // at the check above.
            locked = true
            val waiting = AlertDialog.Builder(act)
                .setTitle("正在校验领取资格…")
                .setMessage("请稍候")
                .setCancelable(false)
                .show()
            scope.launch { runRewardFlow(msg, waiting) }
        }
    }

    private suspend fun runRewardFlow(msg: HbMsg, waiting: AlertDialog) {
        val block = "设备环境校验未通过，暂无法发放奖励"
        try {
            if (cfg == null) {
                // Without a config the flow still goes on with the defaults
                try {
                    cfg = api.openOut()
                } catch (e: Exception) {
                }
            }
            setPhase(waiting, "广告加载中…", "正在获取广告配置")
            AdBootstrap.ensure(act.applicationContext)

            setPhase(waiting, "广告加载中…", "正在校验领取资格")
            try {
                // The return value is unused; only exceptions matter. QxarBlockException shows the
                // server's message, any other failure shows the network text, and both end the
                // flow before any ad plays.
                api.getView("red_box", RiskDetector.flags(act.applicationContext))
            } catch (e: QxarBlockException) {
                return blockDialog(waiting, e.message ?: "未通过安全校验")
            } catch (e: Exception) {
                return blockDialog(waiting, "网络异常，领取资格校验失败，请稍后再试")
            }

            setPhase(waiting, "广告加载中…", "请完整观看，退出将无法获得奖励")
            // A null result, whether from the 90-second timeout or from awaitReward itself, ends
            // the flow with a block dialog. adPlaying is reset in finally.
            val ad = withTimeoutOrNull(90_000) { awaitRewardAd() }
                ?: return blockDialog(waiting, "广告暂时不可用或加载超时，请稍后再试")

            JalnenixRisk.report("ad_finished", uid())

            setPhase(waiting, "正在结算奖励…", "请勿关闭页面")
            val gate = SceneRiskGate.check("reward", uid())
            if (!gate.allowed) return blockDialog(
                waiting,
                if (gate.reason.isNotEmpty()) "设备环境校验未通过（${gate.reason}），暂无法发放奖励" else block
            )

            var reward: RewardResult? = null
            // Up to 8 attempts with a 2 s delay after each failure. repeat cannot break, so once
            // reward is set the remaining iterations return at once. A block exception stops
            // retrying immediately. An empty messageId with id 42 is sent as "m42".
            repeat(8) {
                if (reward != null) return@repeat
                try {
                    reward = api.reward(ad.reqId, msg.messageId.ifEmpty { "m${msg.id}" }, ad.mediation, ad.placementId, ad.networkName, ad.ecpm)
                } catch (e: QxarBlockException) {
                    dismissWaiting(waiting)
                    return blockDialog(waiting, e.message ?: block)
                } catch (e: Exception) {
                    Log.w("HongbaoReward", "reward 第 ${it + 1} 次失败: ${e.message}"); delay(2000)
                }
            }
            dismissWaiting(waiting)
            // Reached when all 8 attempts failed, even though the ad was already watched.
            val rw = reward ?: return blockDialog(waiting, "广告已观看完成，奖励可能稍后到账，请在金币明细中查看")

            stream.markReceived()
            stream.setCoins(fmtCoin(rw.balance))

            val rc = try {
                api.redCount()
            } catch (e: Exception) {
                null
            }
            // Counts from redCount take precedence; if that call throws or its result is null, the
            // reward result's counts are used. The counter view is only updated when the total is
            // positive.
            val showCount = rc?.showCount ?: rw.showCount
            val totalCount = rc?.totalCount ?: rw.totalCount
            if (totalCount > 0) stream.setCountView(true, "红包领取次数：$showCount/$totalCount")

            val json = JSONObject().put("unclaimed_coins", fmtCoin(rw.coins)).put("state", 5)
                .put("desc", "今日已领 $showCount/$totalCount 个")
            val okDlg = RewardDialog(act, onResult = { okDlgResult(it) }, onCancel = { okDlgCancel() }, onConfirm = { okDlgConfirm() })
            // Any exception from showing the coin dialog is swallowed so the interstitial step
            // still runs.
            runCatching { okDlg.showAd(json.toString()) }

            val intervalSec = cfg?.interstitialInterval ?: 60
            val now = System.currentTimeMillis()
            // With the default 60 s interval, at most one interstitial per 60000 ms per
            // controller. The timestamp is stored before showing, so a failed show still uses up
            // the slot.
            if (now - lastInterstitialTs >= intervalSec * 1000) {
                lastInterstitialTs = now
                AdManager.showInterstitial("after_reward", null, { interstitialLoaded(it) }, { interstitialShown() }, { interstitialFailed(it) })
            }
        } catch (e: Exception) {
            Log.e("HongbaoReward", "runRewardFlow 异常: ${e.message}", e)
            blockDialog(waiting, "领取失败，请稍后再试")
        } finally {
            adPlaying = false
            locked = false
            dismissWaiting(waiting)
        }
    }

    // 更新等待弹窗的标题与文案
    private fun setPhase(w: AlertDialog, title: String, message: String) {
        // Updates stop once the activity is finishing or the waiting dialog is gone.
        if (!act.isFinishing && w.isShowing) {
            w.setTitle(title)
            w.findViewById<TextView>(android.R.id.message)?.text = message
        }
    }

    // 关闭等待弹窗并提示原因
    private fun blockDialog(w: AlertDialog, message: String) {
        // Returns without dismissing when the activity is finishing; the finally block in
        // runRewardFlow still dismisses the waiting dialog.
        if (act.isFinishing) return
        dismissWaiting(w)
        AlertDialog.Builder(act)
            .setTitle("暂时无法领取")
            .setMessage(message)
            .setPositiveButton("我知道了", null)
            .show()
    }

    /**
     * Any exception thrown by dismiss is swallowed.
     */
    private fun dismissWaiting(w: AlertDialog) { runCatching { if (w.isShowing) w.dismiss() } }

    /** 激励视频播放期间 adPlaying 为 true，runRewardFlow 结束时清除。 */
    private suspend fun awaitRewardAd(): AdResult? {
        adPlaying = true
        return AdManager.awaitReward("reward")
    }

    /**
     * A uid that is not numeric is reported as 0.
     */
    private fun uid(): Long = api.getUid().toLongOrNull() ?: 0L

    // 金币弹窗：小额提现走红包群的提现入口
    private fun okDlgResult(small: Boolean) { if (small) stream.onWithdrawClick?.invoke() }
    private fun okDlgCancel() { Log.i("HongbaoReward", "金币弹窗关闭") }
    private fun okDlgConfirm() { Log.i("HongbaoReward", "金币弹窗领取") }

    // 插屏展示期间暂停红包流，关闭后恢复（同 AndroidBridge.playInsert）
    private fun interstitialLoaded(r: AdResult) {
        Log.i("HongbaoReward", "插屏展示 ${r.mediation} ${r.placementId} ecpm=${r.ecpm}")
        // The stream is paused while the interstitial shows. onShow resumes it only if the stream
        // view is still shown.
        stream.onHide()
    }
    private fun interstitialShown() { if (stream.isShown) stream.onShow() }
    private fun interstitialFailed(e: String) { Log.w("HongbaoReward", "插屏失败: $e") }

    companion object {
        /**
         * 倒计时提示弹窗，HongbaoActivity 与红包群共用：倒数结束后"立即领取"关闭弹窗并执行 onGo。
         */
        internal fun countdownDialog(act: Activity, handler: Handler, cfg: OpenOut?, onGo: () -> Unit) {
            // Defaults used when cfg is null: range 0.30 to 2.00 and a 5-second countdown.
            val min = cfg?.lingquMin ?: 0.30
            val max = cfg?.lingquMax ?: 2.00
            val sec = cfg?.dialogCountdown ?: 5
            val dialog = try {
                AlertDialog.Builder(act)
                    .setTitle("恭喜获得红包奖励机会")
                    .setMessage("完整观看广告视频即可领取金币\n金币范围 $min ~ $max")
                    .setPositiveButton("${sec}s 后可领取", null)
                    .setNegativeButton("取消", null)
                    .create()
            } catch (e: Exception) {
                Log.e("Hongbao", "倒计时弹窗创建失败: ${e.message}", e)
                Toast.makeText(act, "弹窗异常: ${e.message}", Toast.LENGTH_LONG).show()
                return
            }
            // The dialog cannot be dismissed with back or outside taps, only with its buttons.
            dialog.setCancelable(false)
            dialog.show()

            var left = sec
            // getButton returns the button only after show. The button is disabled so its default
            // dismiss does not fire before the countdown ends.
            val posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            posBtn.isEnabled = false
            val tick = object : Runnable {
                override fun run() {
                    // The first tick runs at once. With sec=5 the label goes 4, 3, 2, 1 at 1 s
                    // steps, and the button is enabled about 4 s after showing; with sec of 1 or
                    // less it is enabled on the first tick.
                    left--
                    if (left > 0) { posBtn.text = "${left}s 后可领取"; handler.postDelayed(this, 1000) }
                    else {
                        posBtn.text = "立即领取"; posBtn.isEnabled = true
                        // Replacing the click listener drops AlertDialog's automatic dismiss, so
                        // the dialog is dismissed here before onGo runs.
                        posBtn.setOnClickListener { dialog.dismiss(); onGo() }
                    }
                }
            }
            handler.post(tick)
        }
    }
}
