package com.garnevo.cniu.hongbao

import android.app.AlertDialog
import android.util.Log
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.api.QxarBlockException
import com.garnevo.cniu.api.RewardResult
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.risk.RiskDetector
import com.garnevo.cniu.risk.SceneRiskGate
import com.garnevo.cniu.ui.RewardDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class HongbaoRewardController {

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
                api.getView("red_box", RiskDetector.flags(act.applicationContext))
            } catch (e: QxarBlockException) {
                return blockDialog(waiting, e.message ?: "未通过安全校验")
            } catch (e: Exception) {
                return blockDialog(waiting, "网络异常，领取资格校验失败，请稍后再试")
            }

            setPhase(waiting, "广告加载中…", "请完整观看，退出将无法获得奖励")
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
            // Up to 8 attempts; once reward is set the rest are skipped. A block exception stops
            // at once, other failures wait 2 s, so up to about 16 s of retries.
            repeat(8) {
                if (reward != null) return@repeat
                try {
                    // An empty messageId falls back to "m" plus the numeric id, e.g. id 42 gives
                    // "m42".
                    reward = api.reward(ad.reqId, msg.messageId.ifEmpty { "m${msg.id}" }, ad.mediation, ad.placementId, ad.networkName, ad.ecpm)
                } catch (e: QxarBlockException) {
                    dismissWaiting(waiting)
                    return blockDialog(waiting, e.message ?: block)
                } catch (e: Exception) {
                    Log.w("HongbaoReward", "reward 第 ${it + 1} 次失败: ${e.message}"); delay(2000)
                }
            }
            dismissWaiting(waiting)
            // Null here means all attempts failed after the ad was fully watched, so the message
            // says the reward may arrive later.
            val rw = reward ?: return blockDialog(waiting, "广告已观看完成，奖励可能稍后到账，请在金币明细中查看")

            stream.markReceived()
            stream.setCoins(fmtCoin(rw.balance))

            val rc = try {
                api.redCount()
            } catch (e: Exception) {
                null
            }
            // If redCount fails, the counts from the reward result are shown instead.
            val showCount = rc?.showCount ?: rw.showCount
            val totalCount = rc?.totalCount ?: rw.totalCount
            if (totalCount > 0) stream.setCountView(true, "红包领取次数：$showCount/$totalCount")

            val json = JSONObject().put("unclaimed_coins", fmtCoin(rw.coins)).put("state", 5)
                .put("desc", "今日已领 $showCount/$totalCount 个")
            val okDlg = RewardDialog(act, onResult = { okDlgResult(it) }, onCancel = { okDlgCancel() }, onConfirm = { okDlgConfirm() })
            // A dialog failure must not skip the interstitial step.
            runCatching { okDlg.showAd(json.toString()) }

            val intervalSec = cfg?.interstitialInterval ?: 60L
            val now = System.currentTimeMillis()
            // The timestamp is set before showing, so a failed interstitial still starts the
            // interval; the default of 60 s means 60000 ms.
            if (now - lastInterstitialTs >= intervalSec * 1000) {
                lastInterstitialTs = now
                AdManager.showInterstitial("after_reward", null, { interstitialLoaded(it) }, { interstitialShown() }, { interstitialFailed(it) })
            }
        } catch (e: Exception) {
            Log.e("HongbaoReward", "runRewardFlow 异常: ${e.message}", e)
            blockDialog(waiting, "领取失败，请稍后再试")
        } finally {
            // Runs on every exit, including the early block returns, so the flow can be started
            // again.
            adPlaying = false
            locked = false
            dismissWaiting(waiting)
        }
    }

}
