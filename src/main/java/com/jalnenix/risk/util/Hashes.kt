package com.jalnenix.risk.util

import java.security.MessageDigest

/** 摘要工具（十六进制小写）。 */
object Hashes {
    /** 字符串按 UTF-8 取 SHA-256。 */
    fun sha256Hex(s: String): String = sha256Hex(s.toByteArray(Charsets.UTF_8))

    fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** The and 0xff keeps negative bytes to two hex digits. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
