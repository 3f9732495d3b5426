/*
 * Shows a full-screen launch screen that waits up to 2 s for AdBootstrap on the IO dispatcher,
 * then polls every 100 ms for up to 3 s until the first element of the resolved "splash" config
 * maps to an AdManager entry whose available is true, and then shows the splash ad in rlSplash.
 * When the ad is shown, the logo is hidden and a secondary report runs in the background.
 * Dismissal or a showSplash failure calls goLogin, and the navigated flag lets that navigate only
 * once.
 */
package com.garnevo.cniu

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garnevo.cniu.ads.AdBootstrap
import com.garnevo.cniu.ads.AdManager
import com.garnevo.cniu.ads.AdResult
import com.garnevo.cniu.ads.AdSdkConfig
import com.garnevo.cniu.api.ApiClient
import com.garnevo.cniu.login.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * SplashActivity 职责：
 * 1. ensure() 初始化广告 SDK
 * 2. 启动开屏广告
 * 3. 跳转 LoginActivity
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        // 等 AdBootstrap 初始化完成（最多 2s）
        lifecycleScope.launch {
            // The null result of a timeout is not checked, so slow initialization only delays the
            // ad attempt and never stops it.
            withTimeoutOrNull(2_000) {
                withContext(Dispatchers.IO) { AdBootstrap.ensure(applicationContext) }
            }
            // 等 AdSdkConfig 命中（最多 3s）
            withTimeoutOrNull(3_000) {
                // The loop ends only by break or by the 3 s timeout, which is at most about 30
                // checks.
                while (true) {
                    val resolved = AdSdkConfig.resolve("splash", null)
                    if (resolved?.first?.let { AdManager.raw(it)?.available } == true) break
                    delay(100)
                }
            }
            loadSplashAd()
        }
    }

    private fun loadSplashAd() {
        val container = findViewById<ViewGroup>(R.id.rlSplash)
        // Catches exceptions thrown while showSplash runs, including the !! on a missing
        // container. Errors inside callbacks that fire later are not covered.
        runCatching {
            AdManager.showSplash(
                scene        = "splash",
                activity     = this,
                container    = container!!,
                onShown      = { result: AdResult ->
                    // 隐藏 Logo
                    findViewById<View>(R.id.ivLogo)?.visibility = View.GONE
                    // 二次上报（fire-and-forget）
                    lifecycleScope.launch {
                        // Report failures are swallowed so they cannot affect navigation. The
                        // coroutine may be cancelled once the activity is destroyed after finish.
                        runCatching {
                            ApiClient(this@SplashActivity).reportSecondary(
                                posCode      = "splash",
                                adType       = "Splash",
                                ecpm         = result.ecpm,
                                placementId  = result.placementId,
                                reqId        = result.reqId,
                                networkId    = result.networkName,
                            )
                        }
                    }
                },
                onDismiss    = { goLogin() }
            )
        }.onFailure { e ->
            Log.e(TAG, "showSplash 异常: ${e.message}")
            goLogin()
        }
    }

    /**
     * Covers the case where goLogin is reached more than once, such as a dismiss callback plus the
     * failure path.
     */
    private var navigated = false

    private fun goLogin() {
        if (navigated) return
        navigated = true
        val intent = Intent(this, LoginActivity::class.java)
        runCatching { startActivity(intent) }
            .onFailure { Log.e(TAG, "start LoginActivity fail: ${it.message}") }
        // Runs even when startActivity failed, so the splash never stays open.
        finish()
    }

    // 开屏期间禁止返回键
    override fun onBackPressed() { /* no-op */ }
}
