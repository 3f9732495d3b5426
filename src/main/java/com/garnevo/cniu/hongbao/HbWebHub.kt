/*
 * Holds one WebView so other code can run JavaScript in it; eval posts to the view and ignores
 * errors.
 */
package com.garnevo.cniu.hongbao

import android.webkit.WebView

/**
 * 持有当前挂载的 WebView，供外部在主线程向页面注入脚本。
 */
object HbWebHub {
    @Volatile private var webView: WebView? = null
    fun attach(w: WebView?) { webView = w }

    fun eval(js: String) {
        // If nothing is attached, the script is silently dropped.
        val wv = webView ?: return
        wv.post { try { wv.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
}
