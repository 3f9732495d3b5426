/*
 * Shared helpers for the detectors: exception-swallowing file checks and capped text reads, a
 * subprocess runner with a timeout, package lookups through PackageManager, SHA-256 of signing
 * certificates, and default-gateway parsing from /proc/net/route. Failures come back as false, an
 * empty list or null instead of exceptions, so callers can use results directly.
 */
package com.jalnenix.risk.detect

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.jalnenix.risk.util.Hashes
import java.io.File
import java.util.concurrent.TimeUnit

/** 探测公共工具（安全读、命令执行、包操作、签名 hash）。 */
object DetectCommons {
    /** File(path).exists() 吞异常 */
    fun exists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

    /** 安全读文件首 maxLen 字节，文本，读不到返 null（读不到记 null 不记 0） */
    fun readText(path: String, maxLen: Int = 4096): String? = runCatching {
        val f = File(path)
        if (!f.canRead() || !f.isFile) return@runCatching null
        f.inputStream().use {
            // readBytes loads the whole file before the copy cuts it to maxLen. The kept bytes
            // decode with the platform default charset.
            val bytes = it.readBytes()
            String(bytes.copyOfRange(0, minOf(maxLen, bytes.size)))
        }
    }.getOrNull()

    /** 跑命令取全部输出（stdout 与 stderr 合并）；空白、任意异常或超时回 null（且 destroy 进程）。
     *  ⚠ ProcessBuilder(String...) 传 vararg——严禁传单行字符串被当程序名。 */
    fun cmdResult(cmd: Array<String>, timeoutMs: Long = 800): String? {
        var p: Process? = null
        return runCatching {
            p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val sb = StringBuilder()
            // Output is drained on a daemon thread so a full pipe cannot stall the process while
            // waitFor runs. After a normal exit, join waits up to timeoutMs more for the reader.
            val t = Thread {
                runCatching { sb.append(p!!.inputStream.bufferedReader().readText()) }
            }.also { it.isDaemon = true; it.start() }
            if (!p!!.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p!!.destroy(); null
            } else { t.join(timeoutMs); sb.toString().ifBlank { null } }
        }.getOrNull().also { runCatching { p?.destroy() } }
    }

    fun isPackageInstalled(app: Context, pkg: String): Boolean = runCatching {
        // getPackageInfo throws for an unknown package, which maps to false.
        app.packageManager.getPackageInfo(pkg, 0); true
    }.getOrDefault(false)

    fun anyPackageInstalled(app: Context, pkgs: Collection<String>): List<String> =
        pkgs.filter { isPackageInstalled(app, it) }

    /**
     * APK 签名证书 SHA-256（逗号分隔多签名方，十六进制无冒号，小写）。
     * 包不存在 / API 异常回 null（读不到记 null 不记 0）。
     * API 28+ 读 signingInfo，低版本读 PackageInfo.signatures。
     */
    fun signingSha256(app: Context, pkg: String): String? = runCatching {
        val pm = app.packageManager
        @Suppress("DEPRECATION")
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // GET_SIGNING_CERTIFICATES：含历史证书与多签名方
            val si = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return@runCatching null
            // With several signers, the current set is hashed. With one, the rotation history is
            // used, so a rotated key yields one hash per certificate in that history.
            if (si.hasMultipleSigners()) si.apkContentsSigners
            else si.signingCertificateHistory ?: si.apkContentsSigners
        } else {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        }
        if (sigs.isNullOrEmpty()) null
        else {
            // Each certificate's encoded bytes are hashed separately, so two signers give "h1,h2".
            sigs.joinToString(",") { s -> Hashes.sha256Hex(s.toByteArray()) }
        }
    }.getOrNull()

    /** 默认网关（/proc/net/route 的 00000000 行，hex 小端转点分） */
    fun defaultGateway(): String? = runCatching {
        File("/proc/net/route").readLines().drop(1).firstNotNullOfOrNull { line ->
            val c = line.trim().split(Regex("\\s+"))
            // Only the first row whose destination column is 00000000 is used; the header line was
            // dropped above.
            if (c.size < 3 || !c[1].equals("00000000", ignoreCase = true)) null
            else c[2].takeIf { it.length == 8 }?.let {
                // The field is little-endian, so 0101A8C0 parses to 0x0101A8C0 and prints lowest
                // byte first as 192.168.1.1.
                val v = it.toLong(16)
                "${v and 0xFF}.${(v shr 8) and 0xFF}.${(v shr 16) and 0xFF}.${(v shr 24) and 0xFF}"
            }
        }
    }.getOrNull()
}
