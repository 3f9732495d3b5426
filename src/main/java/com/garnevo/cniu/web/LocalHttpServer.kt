/*
 * Serves the bundled web assets and relays backend API calls through a small HTTP/1.1 server bound
 * to the loopback address. start spawns one accept thread, and each accepted socket gets its own
 * thread running handle. handle parses the request, then either hands it to proxyToBackend (paths
 * chosen by shouldProxy, rewritten by mapBackend, answered through writeRaw) or loads an asset and
 * rewrites HTML and JS on the way out. The volatile fields jwt, userId and apiBase are read by
 * every connection thread on each request, so changes apply to the next request without a restart.
 */
package com.garnevo.cniu.web

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.garnevo.cniu.BuildConfig
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.HashMap

/**
 * 轻量本地 HTTP 静态资源服务。
 *
 *   http://127.0.0.1:8482/web/pages/profile/me.html  → assets/web/pages/profile/me.html
 *
 *   - HTML：在 <head> 注入 jwt / user_info 到 localStorage，并附加隐藏非核心菜单的脚本
 *   - JS：把旧后端地址替换为本地地址 http://127.0.0.1:8482/
 *   - API 路径：反向代理到 apiBase
 *
 *   轻量实现：ServerSocket，无依赖。
 */
object LocalHttpServer {

    /**
     * Also embedded in the JS rewrite base and the asset CORS header, so changing it changes both.
     */
    private const val PORT = 8482
    private const val TAG = "LocalHttpServer"
    /**
     * Guards against a second start while the accept loop runs; the loop thread resets it when it
     * exits, so start can be called again.
     */
    @Volatile private var started = false
    /**
     * Read on every HTML request and passed through JSONObject.quote, so it lands in the page as a
     * quoted JS string literal.
     */
    @Volatile var jwt: String = ""

    /**
     * Inserted into the injected script without quoting, as the value of id; an empty value
     * becomes 0.
     */
    @Volatile var userId: String = ""

    /** 代理转发的后端根地址（去掉结尾的 /） */
    @Volatile var apiBase: String = ""

    /** JS 资源里需要替换为本地地址的旧后端地址 */
    private val OLD_HOSTS = listOf(
        "https://primary.backend.example/",
        "http://primary.backend.example/",
        "https://secondary.backend.example/",
        "http://secondary.backend.example/"
    )

    /**
     * Returns at once while running; trailing slashes are trimmed, so a base ending in "x//" ends
     * in "x" and mapped paths, which start with "/", join cleanly.
     */
    fun start(context: Context, apiBaseUrl: String) {
        if (started) return
        started = true
        apiBase = apiBaseUrl.trimEnd('/')
        // The application context's AssetManager is captured so the long-lived threads keep no
        // reference to the caller's context.
        val assets = context.applicationContext.assets

        Thread({
            var lastErr: Exception? = null
            try {
                // Backlog 50, bound to the loopback address so only on-device clients can connect;
                // use closes the server socket when the loop ends by exception.
                ServerSocket(PORT, 50, InetAddress.getLoopbackAddress()).use { server ->
                    Log.i(TAG, "serving assets/web on 127.0.0.1:$PORT")
                    // The loop ends only when bind or accept throws.
                    while (true) {
                        val sock = server.accept()
                        // 每个连接一个线程并设读超时：不发请求的连接或慢的代理调用不挡住其他请求
                        Thread {
                            try {
                                // After 30 s of silence a blocked read throws, and the catch below
                                // logs it.
                                sock.soTimeout = 30_000
                                handle(sock, assets)
                            } catch (e: Exception) {
                                Log.w(TAG, "handle fail: ${e.message}")
                            } finally {
                                // The socket is closed on every outcome; errors from close are
                                // ignored.
                                runCatching { sock.close() }
                            }
                        }.start()
                    }
                }
            } catch (e: Exception) {
                lastErr = e
            }
            // Reached only after bind or accept failed; clearing started lets a later start retry.
            Log.e(TAG, "server error: ${lastErr?.message}")
            started = false
        }, "qxar-local-http").start()
    }

    private fun handle(sock: Socket, assets: AssetManager) {
        // ISO-8859-1 maps each byte to exactly one char, so body bytes survive the char round trip
        // done when the body is rebuilt.
        val reader = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1))
        // A client that closes before sending a request line gets no response.
        val requestLine = reader.readLine() ?: return
        val reqHeaders = HashMap<String, String>()
        var contentLength = 0
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            if (idx > 0) {
                // Names are lowercased so later lookups such as "token" or "cookie" ignore case; a
                // repeated header keeps its last value.
                val k = line.substring(0, idx).trim().lowercase()
                val v = line.substring(idx + 1).trim()
                reqHeaders[k] = v
                // An unparsable length counts as 0, so no body is read.
                if (k == "content-length") contentLength = v.toIntOrNull() ?: 0
            }
        }

        val parts = requestLine.split(" ")
        // A request line with fewer than two space-separated tokens is dropped without a response.
        if (parts.size < 2) return
        val method = parts[0].uppercase()
        val target = parts[1]
        // The path is percent-decoded, keeping the raw text if decoding throws; URLDecoder also
        // turns '+' into a space.
        val rawPath = target.substringBefore('?').let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrElse { _ -> it }
        }
        // The query stays encoded and is empty when there is no '?'.
        val rawQuery = target.substringAfter('?', "")

        // 读 body（有 content-length 时）
        val reqBody: ByteArray = if (contentLength > 0) {
            // With one char per byte, reading contentLength chars reads contentLength bytes; on
            // early EOF the partial body is kept.
            val cbuf = CharArray(contentLength)
            var read = 0
            while (read < contentLength) {
                val n = reader.read(cbuf, read, contentLength - read)
                if (n < 0) break
                read += n
            }
            if (read > 0) {
                String(cbuf, 0, read).toByteArray(StandardCharsets.ISO_8859_1)
            } else ByteArray(0)
        } else ByteArray(0)

        // API 路径反向代理：/api/、/v1/、/saasadmin/ 等
        if (shouldProxy(rawPath)) {
            // The proxy writes its own response, so nothing more is done here.
            proxyToBackend(sock, method, rawPath, rawQuery, reqHeaders, reqBody)
            return
        }

        // For example "/" and "/web" give web/index.html, "/web/a.js" gives web/a.js, "/logo.png"
        // gives web/logo.png, and "/web/pages/" gives web/pages/index.html through the
        // trailing-slash rule.
        val assetPath = when {
            rawPath == "/" || rawPath.isEmpty() -> "web/index.html"
            rawPath.startsWith("/web/") -> "web" + rawPath.removePrefix("/web")
            rawPath == "/web" -> "web/index.html"
            rawPath.startsWith("/static/") -> "web$rawPath"
            else -> "web$rawPath"
        }.let { if (it.endsWith("/")) "${it}index.html" else it }

        var status = 200
        var bytes: ByteArray
        // The extension-based type is overridden below for HTML and JS.
        var mime = mimeOf(assetPath)
        try {
            // Any failure here, a missing asset included, falls to the 404 branch.
            bytes = assets.open(assetPath).use { it.readBytes() }

            // HTML：注入 jwt + user_info 到 localStorage，再附加隐藏非核心菜单的脚本
            if (assetPath.endsWith(".html")) {
                val html = String(bytes, StandardCharsets.UTF_8)
                val j = JSONObject.quote(jwt)
                val uid = if (userId.isEmpty()) "0" else userId
                // The first <head> tag is replaced by itself plus both scripts, so they run before
                // any script the page declares in its head.
                val injection = (
                    "<head><script>try{localStorage.setItem('jwt',$j);" +
                    "localStorage.setItem('user_info',JSON.stringify({id:$uid}));}catch(e){}" +
                "</script>" +
                    hideNonCoreJs()
                )
                // Without a head tag the scripts go right after a leading lowercase "<html>", or
                // become the document's first content.
                val newHtml = if (html.contains("<head>", ignoreCase = true)) {
                    html.replaceFirst(Regex("(?i)<head>"), injection)
                } else {
                    "<html>$injection${html.removePrefix("<html>")}"
                }
                bytes = newHtml.toByteArray(StandardCharsets.UTF_8)
                mime = "text/html; charset=utf-8"
            } else if (assetPath.endsWith(".js")) {
                // JS 里的旧后端地址替换为本地地址，请求再由本服务代理
                var js = String(bytes, StandardCharsets.UTF_8)
                // Each listed old prefix keeps its path, so an old-host URL ending in "api/x"
                // becomes this base plus "api/x" and comes back through shouldProxy.
                val localBase = "http://127.0.0.1:$PORT/"
                for (h in OLD_HOSTS) {
                    js = js.replace(h, localBase)
                }
                bytes = js.toByteArray(StandardCharsets.UTF_8)
                mime = "application/javascript; charset=utf-8"
            }
        } catch (e: Exception) {
            // Every failure above, decoding included, is reported as 404 with the resolved asset
            // path.
            status = 404
            bytes = "Not Found: $assetPath".toByteArray(StandardCharsets.UTF_8)
            mime = "text/plain; charset=utf-8"
        }

        val reason = if (status == 200) "OK" else "Not Found"
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $status $reason\r\n")
        sb.append("Content-Type: $mime\r\n")
        sb.append("Content-Length: ${bytes.size}\r\n")
        // One request per connection; the socket is closed after this write.
        sb.append("Connection: close\r\n")
        // 只允许本地页服务自己的源跨域读取（页面里注入了 jwt）
        sb.append("Access-Control-Allow-Origin: http://127.0.0.1:$PORT\r\n")
        sb.append("Cache-Control: no-cache\r\n")
        sb.append("\r\n")
        val os = sock.getOutputStream()
        os.write(sb.toString().toByteArray(StandardCharsets.ISO_8859_1))
        os.write(bytes)
        os.flush()
    }

    // =========================================================
    // API 反向代理：以下路径转发到 apiBase
    //   /api/*, /v1/*, /saasadmin/*, /storage/*, /uploads/*,
    //   /index.php, /index.php/*
    // =========================================================

    private fun shouldProxy(path: String): Boolean =
        path.startsWith("/api/") ||
        path.startsWith("/v1/") ||
        path.startsWith("/saasadmin/") ||
        path.startsWith("/storage/") ||
        path.startsWith("/uploads/") ||
        path == "/index.php" ||
        path.startsWith("/index.php/")

    /** WebView 内的 app 用原路径 /api/... → 后端映射为 /saasnext/index.php?r=/api/... */
    private fun mapBackend(path: String, query: String): String {
        // Mapped targets already use "?r=", so the original query is appended with "&", e.g. "a=1"
        // gives "…?r=…&a=1".
        val q = if (query.isNotEmpty()) "&$query" else ""
        // Form encoding, so "/" in the route becomes %2F.
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        // 微信登录：/api/login/wechatLogin 与 /index.php/api/login/wechatLogin 两种形式都要识别
        val wechatLoginPaths = setOf("/api/login/wechatLogin", "/index.php/api/login/wechatLogin")
        // Checked first because path B's pattern would also match these paths and route them to
        // the legacy controller.
        if (path in wechatLoginPaths) {
            return "/saasnext/index.php?r=${enc("/api/qxar/auth/wechatlogin")}$q"
        }

        // 路径 A：直接 /api/qxar/...(或 /index.php/api/qxar/...) → /saasnext/index.php?r=/api/qxar/...
        if (path.startsWith("/api/qxar/") || path.startsWith("/index.php/api/qxar/")) {
            // "/index.php/api/qxar/x" gives r=/api/qxar/x; this must precede path B, which would
            // read qxar as a controller.
            val rPath = path.removePrefix("/index.php")
            return "/saasnext/index.php?r=${enc(rPath)}$q"
        }

        // 路径 B：/api/<Ctrl>/<Act>[/<SubOp>]
        //   → 段转小写 + /api/legacy/<ctrl>/<act>[/<sub>]
        val m = Regex("""^/(?:index\.php/)?api/([A-Za-z0-9_]+)/([A-Za-z0-9_]+)(?:/([A-Za-z0-9_]+))?/?$""").find(path)
        // For example "/index.php/api/User/GetInfo" gives r=/api/legacy/user/getinfo; paths with
        // more than three segments or other characters fall through.
        if (m != null) {
            val ctrl = m.groupValues[1].lowercase()
            val act = m.groupValues[2].lowercase()
            // An unmatched optional group yields an empty string, which selects the two-segment
            // form.
            val sub = m.groupValues[3].lowercase()
            val remotePath = if (sub.isNotEmpty()) "/api/legacy/$ctrl/$act/$sub"
                             else "/api/legacy/$ctrl/$act"
            return "/saasnext/index.php?r=${enc(remotePath)}$q"
        }
        // 路径 C：/v1/<Ctrl>/<Act> → /api/legacy/v1/<ctrl>/<act>
        val v = Regex("""^/v1/([A-Za-z0-9_]+)/([A-Za-z0-9_]+)/?$""").find(path)
        // For example "/v1/Order/List" gives r=/api/legacy/v1/order/list.
        if (v != null) {
            val ctrl = v.groupValues[1].lowercase()
            val act = v.groupValues[2].lowercase()
            return "/saasnext/index.php?r=${enc("/api/legacy/v1/$ctrl/$act")}$q"
        }
        // 其他：原样透传
        return if (query.isNotEmpty()) "$path?$query" else path
    }

    private fun proxyToBackend(
        sock: Socket,
        method: String,
        path: String,
        query: String,
        reqHeaders: Map<String, String>,
        body: ByteArray
    ) {
        try {
            val backendPath = mapBackend(path, query)
            val target = "$apiBase$backendPath"
            Log.i(TAG, "proxy $method $path -> $target")
            val url = URL(target)
            val conn = url.openConnection() as HttpURLConnection
            // Other methods such as PATCH or OPTIONS are sent as GET.
            conn.requestMethod = if (method in listOf("GET", "POST", "PUT", "DELETE")) method else "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.instanceFollowRedirects = true
            // 透传关键 header
            reqHeaders["accept"]?.let { conn.setRequestProperty("Accept", it) }
            reqHeaders["user-agent"]?.let { conn.setRequestProperty("User-Agent", it) }
            reqHeaders["cookie"]?.let { conn.setRequestProperty("Cookie", it) }
            // Used only for POST and PUT, where a body is sent.
            val ct = reqHeaders["content-type"] ?: "application/x-www-form-urlencoded; charset=UTF-8"
            // 固定的客户端标识 header
            conn.setRequestProperty("app-name", BuildConfig.APP_NAME)
            conn.setRequestProperty("app-version", BuildConfig.APP_VERSION)
            conn.setRequestProperty("platform", BuildConfig.PLATFORM)
            // token 优先取原请求的 token / Authorization header
            val clientTok = reqHeaders["token"]
                ?: reqHeaders["authorization"]?.removePrefix("Bearer ")?.trim()
                ?: ""
            // 原请求没带 token 时不代为附加登录态（本机任何调用方都能连到这个端口）
            conn.setRequestProperty("token", clientTok)

            if (method == "POST" || method == "PUT") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", ct)
                if (body.isNotEmpty()) {
                    // Fixed-length mode streams the body instead of buffering it; an empty body
                    // writes nothing.
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
            }

            // Codes below 200, such as -1 for an unparsable response, are reported as 200.
            val status = conn.responseCode.coerceAtLeast(200)
            // Statuses from 400 up are read from the error stream, which may be null and then
            // yields an empty body.
            val respStream = if (status in 200..399) conn.inputStream else conn.errorStream
            val respBytes = respStream?.use { it.readBytes() } ?: ByteArray(0)
            // Falls back to JSON when the backend sends no content type.
            val respMime = conn.contentType ?: "application/json; charset=utf-8"

            writeRaw(sock, status, respMime, respBytes)
        } catch (e: Exception) {
            Log.w(TAG, "proxy fail ${path}: ${e.message}")
            // 返回 502 网关错误
            val body = """{"code":502,"msg":"网络异常，请稍后重试","data":null}""".toByteArray(StandardCharsets.UTF_8)
            // Backend failures reach the page as a JSON envelope with code 502 rather than a
            // dropped connection.
            writeRaw(sock, 502, "application/json; charset=utf-8", body)
        }
    }

    private fun writeRaw(sock: Socket, status: Int, mime: String, bytes: ByteArray) {
        // The reason phrase is only OK or ERR; clients go by the numeric status.
        val reason = if (status in 200..399) "OK" else "ERR"
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $status $reason\r\n")
        sb.append("Content-Type: $mime\r\n")
        sb.append("Content-Length: ${bytes.size}\r\n")
        sb.append("Connection: close\r\n")
        // Proxied responses allow any origin, unlike the asset responses, which name the local
        // origin.
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Cache-Control: no-cache\r\n")
        sb.append("\r\n")
        val os = sock.getOutputStream()
        os.write(sb.toString().toByteArray(StandardCharsets.ISO_8859_1))
        os.write(bytes)
        os.flush()
    }

    /**
     * 生成一段内联脚本：页面就绪后扫描 a/li/div/span 等节点，文本命中 HIDE 列表的菜单项
     * 所在格子隐藏，并用 MutationObserver 持续处理新加入的节点。
     */
    private fun hideNonCoreJs(): String {
        // </ 会让内联 <script> 过早闭合 → JS 泄漏成页面文本。统一转义。
        val js = """;(function(){
  var HIDE=['商城','话费','话费充值','短视频','朋友圈','分红','股东分红','学习','答题','学习答题','学习课堂','游戏','游戏中心','转赠'];
  function cellOf(el){
    var p=el;
    for(var i=0;i<4 && p && p!==document.body;i++){
      var cls=(p.className&&p.className.toString)?p.className.toString():'';
      if(/(grid|item|menu|entry|icon|cell|li|card)/i.test(cls) && (p.innerText||'').trim().length<=8) return p;
      p=p.parentElement;
    }
    return el;
  }
  function walk(root){
    try{
      var nodes=root.querySelectorAll&&root.querySelectorAll('a,li,div,span,uni-grid-item,uni-grid');
      for(var i=0;i<nodes.length;i++){
        var el=nodes[i];
        if(el.getAttribute&&el.getAttribute('data-hide-noncore')==='1') continue;
        var t=(el.innerText||el.textContent||'').trim();
        if(t.length>0 && t.length<=6 && HIDE.indexOf(t)!==-1){
          var c=cellOf(el);
          c.setAttribute('data-hide-noncore','1');
          c.style.display='none';
        }
      }
    }catch(e){}
  }
  function boot(){
    walk(document);
    var t=null;
    var ob=new MutationObserver(function(){ if(t) clearTimeout(t); t=setTimeout(function(){walk(document);},200); });
    ob.observe(document.documentElement,{childList:true,subtree:true});
  }
  if(document.readyState==='loading') document.addEventListener('DOMContentLoaded',boot);
  else boot();
})();""".replace("</", "<\\/")
        // The script hides an element whose trimmed text, at most six chars, equals a HIDE entry;
        // cellOf climbs up to four ancestors to the nearest one with a grid-like class and short
        // text, hides it and marks it so later passes skip it, and DOM changes rerun the scan
        // after a 200 ms debounce.
        return "<script>$js</script>"
    }

    private fun mimeOf(path: String): String {
        // The extension is lowercased, so "a.PNG" gives image/png; a path with no dot gets an
        // empty extension and application/octet-stream.
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html", "htm" -> "text/html; charset=utf-8"
            "js" -> "application/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "json" -> "application/json; charset=utf-8"
            "svg" -> "image/svg+xml"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "ico" -> "image/x-icon"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "eot" -> "application/vnd.ms-fontobject"
            "txt" -> "text/plain; charset=utf-8"
            else -> "application/octet-stream"
        }
    }
}
