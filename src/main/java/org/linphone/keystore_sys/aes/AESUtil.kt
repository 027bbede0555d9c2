/*
 * Turns strings into Base64 text with AES in CBC mode and PKCS7 padding, keyed by ucAes and the IV
 * array, and turns that text back again. Decrypt only recovers text that encrypt made under the
 * same key and IV.
 */
package org.linphone.keystore_sys.aes

import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

object AESUtil {
    private val IV = byteArrayOf(
        (-77), (-47), 87, 63,
        (-102), 64, 111, (-44),
        87, 49, 14, (-59),
        (-107), (-26), 17, (-116)
    )

    private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

    private val ucAes = UCAes.create()

    /**
     * 加密算法
     */
    fun encrypt(plainText: String): String {
        // A new Cipher is made on each call because a Cipher instance keeps state between init and
        // doFinal and is not thread-safe.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, ucAes.mSecretKey, IvParameterSpec(IV))
        val bytes = plainText.toByteArray(Charsets.UTF_8)
        // Padding rounds the data up to whole 16-byte blocks, so 5 UTF-8 bytes give 16 bytes and
        // 16 bytes give 32.
        val encryptedData =  cipher.doFinal(bytes)
        return Base64.encodeToString(encryptedData, Base64.DEFAULT)
    }

    /**
     * 解密算法
     */
    fun decrypt(cipherText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, ucAes.mSecretKey, IvParameterSpec(IV))
        val bytes = cipherText.toByteArray(Charset.forName("UTF-8"))
        // Malformed Base64 or a wrong key makes decode or doFinal throw instead of returning text.
        val decryptedData = cipher.doFinal(Base64.decode(bytes, Base64.DEFAULT))
        return String(decryptedData, Charset.forName("UTF-8"))
    }
}
