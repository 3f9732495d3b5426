/*
 * Login screen. Both buttons first check the agreement box, then hand a suspend call to login(),
 * which runs it in lifecycleScope and counts success only when ApiClient has stored a token; it
 * then opens MainActivity and finishes this screen. Device login sends ANDROID_ID and the risk
 * login bundle at once. The wechat path first waits for an auth code from WeChatLogin and returns
 * to the UI thread before logging in.
 */
package com.garnevo.cniu.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.R
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.risk.JalnenixRisk
import com.garnevo.cniu.wechat.WeChatLogin
import com.tencent.mm.opensdk.modelbase.BaseResp
import kotlinx.coroutines.launch

/**
 * 登录页：勾选协议后，本机（设备）登录或微信登录；token / uid 由 ApiClient 保存，成功进首页。
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
    }

    private lateinit var cbAgree: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        cbAgree = findViewById(R.id.cbAgree)
        findViewById<View>(R.id.btnDeviceLogin).setOnClickListener {
            if (agreed()) login { api -> api.deviceLogin(androidId(), JalnenixRisk.loginBundle()) }
        }
        findViewById<View>(R.id.btnWechatLogin).setOnClickListener { if (agreed()) wechatLogin() }
    }

    /** 未勾选协议：提示并不发任何请求。 */
    private fun agreed(): Boolean {
        if (!cbAgree.isChecked) tip("请先阅读并同意用户协议和隐私政策")
        return cbAgree.isChecked
    }

    /** 微信授权拿 code（WXEntryActivity → WeChatLogin.deliver），再换后端登录态；各错误码的提示原样给出。 */
    private fun wechatLogin() {
        WeChatLogin.requestAuth(this) { r ->
            runOnUiThread {
                val code = r.code
                // A non-OK errCode or a missing code ends here with the SDK's message or a default
                // one.
                if (r.errCode != BaseResp.ErrCode.ERR_OK || code.isNullOrEmpty()) tip(r.errMsg ?: "微信登录失败")
                else login { api -> api.wechatLogin(code, androidId(), JalnenixRisk.loginBundle()) }
            }
        }
    }

    private fun login(call: suspend (ApiClient) -> Any?) {
        lifecycleScope.launch {
            val api = ApiClient(applicationContext)
            // Any exception, QxarBlockException included, is logged and shown in a toast with its
            // message, and the screen stays open.
            runCatching { call(api) }
                .onSuccess {
                    // Success is judged by the stored token, not the return value, since
                    // wechatLogin may answer without a token and still return normally.
                    if (api.getToken().isEmpty()) { tip("登录失败，请重试"); return@launch }
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
                .onFailure { Log.w(TAG, "登录失败: ${it.message}"); tip("登录失败：${it.message}") }
        }
    }

    /**
     * A null ANDROID_ID is sent as an empty string.
     */
    private fun androidId(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    private fun tip(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
