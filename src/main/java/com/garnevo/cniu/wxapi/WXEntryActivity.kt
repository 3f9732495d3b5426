/*
 * Turns the WeChat SDK's redirect back into the app into one WeChatLogin.AuthResult and then
 * closes itself. onCreate gets the IWXAPI from WeChatLogin.apiOrInit and keeps it in api, and
 * onNewIntent reuses that field. handleIntent hands the intent to this activity's onReq or onResp.
 * onResp maps the SendAuth error code to a result that carries either the auth code or a message.
 * The missing-SDK branch, the exception branch and both callbacks each call finish().
 */
package com.garnevo.cniu.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garnevo.cniu.wechat.WeChatLogin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信授权回跳的入口 Activity。
 *
 * 用 handleIntent 接收微信的回调，把授权结果交给 WeChatLogin.deliver()，随后立刻 finish()。
 */
class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept in a field because onNewIntent reuses it; if it stays null here, later intents are
        // ignored.
        api = WeChatLogin.apiOrInit(this)
        val currentApi = api
        if (currentApi == null) {
            // SDK 不可用时也要回传结果并 finish，避免卡白屏
            Log.w(TAG, "微信SDK未就绪，直接关闭回调页")
            WeChatLogin.deliver(WeChatLogin.AuthResult(null, -100, "微信SDK未就绪"))
            finish()
            return
        }
        try {
            // The SDK parses the intent and calls back onReq or onResp on this handler, and those
            // callbacks do the delivery and finish().
            currentApi.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调异常: ${e.message}", e)
            // This path only closes the screen; unlike the null-SDK branch, it delivers no
            // AuthResult.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent() returns the newest redirect, not the one that
        // first launched the activity.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    /** 微信向 app 发起的请求，只留日志后关闭 */
    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "收到微信请求 type=${req?.type}")
        finish()
    }

    /** 微信对授权请求的核心回调 */
    override fun onResp(resp: BaseResp?) {
        val type = resp?.type
        val errCode = resp?.errCode
        Log.d(TAG, "微信回调 type=$type errCode=$errCode")

        // Responses of any other type deliver nothing and go straight to finish().
        if (resp != null && resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast depends on COMMAND_SENDAUTH only arriving with a SendAuth.Resp; any other
            // class would throw ClassCastException here.
            val authResp = resp as SendAuth.Resp
            when (authResp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    WeChatLogin.deliver(
                        WeChatLogin.AuthResult(null, BaseResp.ErrCode.ERR_AUTH_DENIED, "在微信里拒绝授权")
                    )
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    WeChatLogin.deliver(
                        WeChatLogin.AuthResult(null, BaseResp.ErrCode.ERR_USER_CANCEL, "已取消微信授权")
                    )
                }
                // Only this branch passes authResp.code; the others send a null code with a
                // message.
                BaseResp.ErrCode.ERR_OK -> {
                    WeChatLogin.deliver(
                        WeChatLogin.AuthResult(authResp.code, BaseResp.ErrCode.ERR_OK, null)
                    )
                }
                else -> {
                    // Unlisted codes keep WeChat's own errCode, so callers can tell them apart
                    // from a denial or a cancel.
                    WeChatLogin.deliver(
                        WeChatLogin.AuthResult(null, authResp.errCode, "微信登录异常")
                    )
                }
            }
        }
        // 本 Activity 是回调中转站，拿到结果就立刻收屏
        finish()
    }
}
