package com.garnevo.cniu.wechat

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录（OAuth 授权码模式，Android 原生 SDK）。
 *
 * 流程：调 api.sendReq(SendAuth.Req) 拉起微信跳到授权页 → 用户确认 →
 * 微信回传授权码 code → [deliver] 投递给 [requestAuth] 注册的回调。
 *
 * 设计要点：
 * - **懒初始化**：只在真正需要时才 [init] 微信 SDK。
 * - **运行时注入 AppID**：经 [setAppId] 注入，注入新值后下次按新 AppID [init]。
 * - **单飞回调**：[pending] 持有唯一待决回调，deliver 后清空，防重复交付。
 * - **未配置 / 未装微信** 全程优雅失败：onResult 回传错误码。
 */
object WeChatLogin {
    private const val TAG = "WeChatLogin"

    /** 懒创建的 OpenSDK 入口，首次需要时才触达。@Volatile 保证多线程可见。 */
    @Volatile private var api: IWXAPI? = null

    /** 单飞：至多一个待决登录回调。deliver 后置空。 */
    @Volatile private var pending: ((AuthResult) -> Unit)? = null

    /** 运行时注入的微信 AppID。@Volatile 多线程可见。 */
    @Volatile private var runtimeAppId: String = ""

    /**
     * 注入微信 AppID。
     * 非空且变化时失效 SDK 单例，下次 [init] 按新 AppID 重建。空串不覆盖。
     */
    fun setAppId(appId: String) {
        val id = appId.trim()
        if (id.isBlank()) return
        if (id == runtimeAppId) return
        runtimeAppId = id
        api = null // AppID 变了，SDK 需按新 ID 重 registerApp
    }

    /**
     * 当前生效 AppID：恒为 [runtimeAppId]。空串 = 未配置，退化为优雅失败。
     */
    fun appId(): String = runtimeAppId

    fun configured(): Boolean = appId().isNotBlank()

    /**
     * 懒初始化 OpenSDK。仅当已配置时才注册。
     * @return IWXAPI 或 null（未配置 / 注册失败）
     */
    fun init(ctx: Context): IWXAPI? {
        api?.let { return it }
        if (!configured()) return null
        return try {
            WXAPIFactory.createWXAPI(ctx.applicationContext, appId(), true).also {
                it.registerApp(appId())
                api = it
            }
        } catch (t: Throwable) {
            Log.w(TAG, "微信SDK初始化失败: ${t.message}")
            null
        }
    }

    fun apiOrInit(ctx: Context): IWXAPI? = api ?: init(ctx)

    /** 本机是否安装微信；SDK 不可用或出错时视为未安装。 */
    fun isInstalled(ctx: Context): Boolean = runCatching {
        apiOrInit(ctx)?.isWXAppInstalled == true
    }.getOrDefault(false)

    data class AuthResult(val code: String?, val errCode: Int, val errMsg: String?)

    /**
     * 发起微信授权登录。结果经 [deliver] 单飞交付。
     * 未配置 / 未装微信 / 发请求失败均立即以错误码回调（不会悬挂）。
     * @return true = 请求已发出或已有一次在途（结果异步到）；false = 未发出（错误已同步回调）
     */
    fun requestAuth(ctx: Context, onResult: (AuthResult) -> Unit): Boolean {
        // This returns true without storing onResult. The result goes to the earlier caller, and
        // this onResult is never invoked.
        if (pending != null) {
            Log.w(TAG, "已有一次微信授权在途，忽略重复发起")
            return true
        }
        if (!configured()) {
            // Codes -100 to -102 are produced here, before WeChat is reached.
            onResult(AuthResult(null, -100, "未配置微信开放平台 AppID"))
            return false
        }
        val wx = init(ctx) ?: run {
            onResult(AuthResult(null, -100, "微信SDK未就绪"))
            return false
        }
        if (!wx.isWXAppInstalled) {
            onResult(AuthResult(null, -101, "本机未安装微信"))
            return false
        }
        // Set before sendReq so that a result delivered during or right after the send finds its
        // callback.
        pending = onResult
        // sendReq 同步返回发送是否成功；真结果异步经 deliver 交付。
        val sent = runCatching {
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                // The suffix is the send time in milliseconds, for example
                // wechat_login_1700000000000.
                state = "wechat_login_" + System.currentTimeMillis()
            }
            wx.sendReq(req)
        }.getOrDefault(false)
        if (!sent) {
            // Cleared before onResult runs, so the callback can start a new request.
            pending = null
            onResult(AuthResult(null, -102, "调起微信失败"))
        }
        return sent
    }

    /**
     * 微信授权结果回调入口，交付给 [pending]。
     * 没有在途请求时只记日志并丢弃。
     */
    fun deliver(result: AuthResult) {
        val cb = pending
        // Reading and then clearing means a second deliver for the same request finds null and is
        // dropped.
        pending = null
        if (cb == null) { // 无在途登录：记录日志，需用户重新发起
            Log.w(TAG, "微信回调到达但发起方已不在（App 被回收？），需用户重新点一次")
            return
        }
        cb(result)
    }
}
