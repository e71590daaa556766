/*
 * Encrypts strings with AES-CBC and PKCS5 padding for two callers. The first takes a hex key and a
 * hex IV and returns hex. The second uses a raw-text key, takes its first 16 characters as the IV
 * and returns Base64 without line breaks.
 */
package com.fensatra.musicshow.utilities

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Aes256CryptoUtil {
    private const val ECB_CIPHER = "AES/ECB/PKCS5Padding"
    private const val CBC_CIPHER = "AES/CBC/PKCS5Padding"
    private fun cipher(opmode: Int, cipherName: String, key: SecretKeySpec, iv: ByteArray?): Cipher {
        val cipher = Cipher.getInstance(cipherName)
        if (iv != null) {
            cipher.init(opmode, key, IvParameterSpec(iv))
        } else {
            cipher.init(opmode, key)
        }
        return cipher
    }

    private fun encrypt(cipherName : String, key: SecretKeySpec, iv: ByteArray?, input: String): ByteArray {
        // Kotlin's toByteArray encodes as UTF-8.
        return encrypt(cipherName, key, iv, input.toByteArray())
    }

    private fun encrypt(cipherName : String, key: SecretKeySpec, iv: ByteArray?, input: ByteArray): ByteArray {
        // Padding rounds up to the next 16-byte block and adds a whole block when the input is
        // already aligned: 5 bytes give 16, and 16 bytes give 32.
        return cipher(Cipher.ENCRYPT_MODE, cipherName, key, iv).doFinal(input)
    }

    /**
     * authKey must decode to 16, 24 or 32 bytes (32, 48 or 64 hex chars), and authIvKey to 16
     * bytes; otherwise cipher init throws.
     */
    fun getEncryptStringForReaction(authKey: String, authIvKey: String, input: String ): String {
        return bytesToHex(encrypt(CBC_CIPHER, SecretKeySpec(hexStringToByteArray(authKey),"AES"),
            hexStringToByteArray(authIvKey),input))
    }

    /**
     * The key is authKey's raw bytes, so it needs a valid AES length; substring throws when
     * authKey is under 16 characters.
     */
    fun getEncryptStringForGwPage(authKey: String,  input: String): String {
        return Base64.encodeToString(encrypt(CBC_CIPHER,
            SecretKeySpec(authKey.toByteArray(),"AES"), authKey.substring(0, 16).toByteArray(), input ), Base64.NO_WRAP)
    }

    private fun decrypt(cipherName : String, key: SecretKeySpec, iv: ByteArray?, input: ByteArray): ByteArray {
        return cipher(Cipher.DECRYPT_MODE, cipherName, key, iv).doFinal(input)
    }


    private fun bytesToHex(bytes: ByteArray): String {
        var result = ""
        for (i in bytes.indices) {
            // Masking maps negative bytes to 0..255, so -1 becomes "ff"; each byte gives exactly
            // two lowercase chars.
            result += String.format("%02x", bytes[i].toInt() and 0xff)
        }
        return result
    }

    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)

        var i = 0
        while (i < len) {
            // "1f" gives (1 shl 4) + 15 = 31; an odd-length string reads past its end at s[i + 1]
            // and throws.
            data[i / 2] = ((Character.digit(s[i], 16) shl 4)
                    + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }

        return data
    }
}
