/*
 * Decodes standard Base64 text into bytes by hand, and AES-encrypts strings into Base64 text
 * through android.util.Base64. decodeChar maps one character to its 6-bit value. decodeTo packs
 * each group of four such values into a 24-bit number and writes up to three bytes of it to the
 * stream. decode collects those bytes into an array and turns any failure into a RuntimeException
 * with no message. encryptAes is separate from the decoding path.
 */
package app.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Base64Util {
    /**
     * '=' maps to 0, so padding adds no bits to the group; any character outside the alphabet
     * throws.
     */
    fun decodeChar(ch: Char): Int {
        return when (ch) {
            in 'A'..'Z' -> ch.code - 'A'.code
            in 'a'..'z' -> ch.code - 'a'.code + 26
            in '0'..'9' -> ch.code - '0'.code + 26 + 26
            '+' -> 62
            '/' -> 63
            '=' -> 0
            else -> throw RuntimeException("unexpected code: $ch")
        }
    }

    // Decodes one 4-character group per pass, skipping leading whitespace and stopping at padding
    fun decodeTo(s: String, out: OutputStream) {
        var sixbit: Int
        var fourbyte: Int
        val len = s.length
        var i = 0
        while (true) {
            // Whitespace is skipped only between groups; a group cut short by the end of the
            // string throws an index error, which decode rethrows as a RuntimeException.
            while (i < len && s[i] <= ' ') {
                i++
            }
            if (i != len) {
                sixbit = decodeChar(s[i + 0])
                fourbyte = sixbit shl 18
                sixbit = decodeChar(s[i + 1])
                fourbyte += sixbit shl 12
                sixbit = decodeChar(s[i + 2])
                fourbyte += sixbit shl 6
                sixbit = decodeChar(s[i + 3])
                fourbyte += sixbit
                // Example: "TWE=" gives 19, 22, 4 and 0, so fourbyte is 5071104; the bytes are 77
                // and 97, and the '=' in the fourth position stops decoding before a third byte is
                // written.
                out.write((fourbyte shr 16 and 255))
                if (s[i + 2] == '=') {
                    return
                }
                out.write((fourbyte shr 8 and 255))
                if (s[i + 3] == '=') {
                    return
                }
                out.write((fourbyte and 255))
                i += 4
                continue
            }
            break
        }
    }

    fun decode(base64Encoded: String): ByteArray {
        return try {
            val out = ByteArrayOutputStream()
            decodeTo(base64Encoded, out)
            out.toByteArray()
        } catch (e: Exception) {
            throw RuntimeException()
        }
    }

    fun encryptAes(content: String, password: ByteArray): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        val key = SecretKeySpec(password, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val cipherText = cipher.doFinal(content.toByteArray())
        return Base64.encodeToString(cipherText, Base64.DEFAULT)
    }
}
