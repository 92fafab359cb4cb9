package app.util

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES (ECB, PKCS5 padding) with the app's key, as URL-safe Base64 so that the text can travel in
 * a link or a QR code; and MD5 as lower-case hex.
 */
object AesUtils {
    private const val KEY = "dianjia-app-key!"
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    fun getKey() = KEY

    private fun cipher(mode: Int) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        init(mode, SecretKeySpec(KEY.toByteArray(), "AES"))
    }

    fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()), FLAGS)

    fun decrypt(text: String) = String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, FLAGS)))

    fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
