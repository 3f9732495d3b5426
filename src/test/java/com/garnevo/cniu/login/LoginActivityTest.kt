package com.garnevo.cniu.login

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import com.garnevo.cniu.MainActivity
import com.garnevo.cniu.R
import com.garnevo.cniu.TestBackend
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.idleUntil
import com.garnevo.cniu.wechat.WeChatLogin
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        // Up before App.onCreate, so its sdkConfig prefetch hands WeChatLogin the app id.
        @JvmStatic @BeforeClass fun backend() { TestBackend.server }
        private const val AGREE_TIP = "请先阅读并同意用户协议和隐私政策"
    }

    /** The login page on a device with an ANDROID_ID of its own (Robolectric's has none until set). */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also {
        Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "a" + UUID.randomUUID().toString().take(15))
    }

    /** Job 3: agree + device login -> the stand-in's token and uid are kept, MainActivity opens, login finishes. */
    @Test fun deviceLoginOpensMainWithIssuedToken() {
        val login = open()
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.findViewById<View>(R.id.btnDeviceLogin).performClick()

        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
        val api = ApiClient(login)
        assertTrue(api.getToken().isNotEmpty() && api.getUid().isNotEmpty())
        // The kept token is a session the stand-in issued: it answers with it (an unknown token is a 401).
        assertEquals(7, runBlocking { api.redCount() }.totalCount)
    }

    /** Without the box ticked neither button sends anything: the tip shows and nothing opens. */
    @Test fun withoutAgreementTipAndNoRequest() {
        val login = open()
        for (id in listOf(R.id.btnDeviceLogin, R.id.btnWechatLogin)) {
            ShadowToast.reset()
            login.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(AGREE_TIP, ShadowToast.getTextOfLatestToast())
        }
        Thread.sleep(300) // time enough for a login that wrongly went out to come back
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AGREE_TIP, ShadowToast.getTextOfLatestToast())
        assertEquals("", ApiClient(login).getToken())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    /** WeChat login on a device without the WeChat app: the SDK (configured from sdkConfig) says so and nothing opens. */
    @Test fun wechatLoginWithoutWeChatAppTips() {
        idleUntil { WeChatLogin.configured() }
        val login = open()
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.findViewById<View>(R.id.btnWechatLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("本机未安装微信", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
