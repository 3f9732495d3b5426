/*
 * Encrypts and decrypts short strings with an AES-GCM key held in the Android Keystore under a
 * fixed alias, and produces single-line Base64 text. Encrypt and decrypt both call getOrCreateKey,
 * which reuses the key or generates it, so whichever runs first creates it. The encoded form is
 * the IV followed by the ciphertext and tag, and decrypt expects the IV to fill the first
 * GCM_IV_LEN bytes. Every failure returns null instead of throwing.
 */
package com.jalnenix.risk.id

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeyStoreCrypto {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "lt_risk_install_v1"
    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_LEN = 12

    /**
     * The keystore must be loaded before getEntry. An entry that is missing or is not a secret key
     * leads to generating a key under ALIAS. Any exception returns null, which makes encrypt and
     * decrypt return null.
     */
    private fun getOrCreateKey(): SecretKey? {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val existing = ks.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry
            if (existing?.secretKey != null) {
                existing.secretKey
            } else {
                val kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
                )
                val spec = KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
                kg.init(spec)
                kg.generateKey()
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun encrypt(plain: String): String? {
        return try {
            val key = getOrCreateKey() ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // Must be stored with the output, because decrypt cannot recover the IV any other way.
            val iv = cipher.iv
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            // Output layout: IV followed by ciphertext
            val combined = ByteArray(iv.size + ct.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(ct, 0, combined, iv.size, ct.size)
            // For example, a 12-byte IV plus a 36-byte UUID plus a 16-byte tag is 64 bytes, which
            // encodes to 88 Base64 characters.
            Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    fun decrypt(encoded: String): String? {
        return try {
            val key = getOrCreateKey() ?: return null
            val combined = Base64.decode(encoded, Base64.NO_WRAP)
            // At least one byte must follow the IV. A wrong key or altered data fails the tag
            // check in doFinal, and the catch turns that into null.
            if (combined.size <= GCM_IV_LEN) return null
            val iv = combined.copyOfRange(0, GCM_IV_LEN)
            val ct = combined.copyOfRange(GCM_IV_LEN, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (_: Throwable) {
            null
        }
    }
}
