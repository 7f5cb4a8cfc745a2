/*
 * Produces SHA-256 signatures as lowercase hex. buildSignString sorts parameters by key, joins
 * them as key=value& pairs with doubles rounded to at most four decimals, appends a fixed suffix
 * and hashes the UTF-8 bytes. The string overload of sign hashes a fixed prefix, a newline and the
 * client secret.
 */
package app.util

import java.math.RoundingMode
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.TreeMap

object RequestSigner {

    @JvmField
    val HEX_DIGITS = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c",
            "d", "e", "f")

    private fun sha256(encodeStr: String, charSet: String): ByteArray {
        val messageDigest = MessageDigest.getInstance( "SHA-256")
        // An empty charset name falls back to Kotlin's default encoding for toByteArray, which is
        // UTF-8.
        return messageDigest.digest(if (charSet != "") encodeStr.toByteArray(charset(charSet)) else encodeStr.toByteArray())
    }

    fun sha256Hex(encodeStr: String, charSet: String): String {
        try {
            val bytes = sha256(encodeStr, charSet)
            val sb = StringBuffer()
            for (i in bytes.indices) {
                // Bytes are signed, so adding 256 maps -1 to 255 before splitting into high and
                // low nibbles; for example 0xAB yields "ab".
                var n = bytes[i].toInt()
                if (n < 0) {
                    n += 256
                }
                val d1 = n / 16
                val d2 = n % 16
                sb.append(HEX_DIGITS[d1] + HEX_DIGITS[d2])
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Hashes "k1=v1&k2=v2&" plus the salt, in sorted key order, whatever map the caller passes.
     */
    fun buildSignString(pArgs: Map<String, Any>): String {
        var signString = ""

        val params = StringBuilder()
        params.append(signString)
        // TreeMap orders keys in natural String order, so the signature doesn't depend on the
        // caller's map order, and the last pair's & stays before the suffix.
        val treeMap = TreeMap(pArgs)
        for ((key, value) in treeMap) {
            print("$signString$key\t$value\n")
            val sValue = if (value is String) {
                value
            } else if (value is Double || value == Double) {
                // Rounds half up and keeps at most four decimals with no trailing zeros, so 3.0
                // gives "3" and 0.1 gives "0.1".
                val df = DecimalFormat("##0.####")
                df.roundingMode = RoundingMode.HALF_UP
                df.format(value as Double)
            } else {
                value.toString() + ""
            }
            params.append(key).append("=").append(sValue).append("&")
        }

        params.append("SIGN_SALT_PLACEHOLDER")
        signString = params.toString()

        return sha256Hex(signString, "utf-8")
    }

    fun sign(pArgs: Map<String, Any>): String = buildSignString(pArgs)

    fun sign(clientSecret: String?): String =
            sha256Hex("CLIENT_ID_PLACEHOLDER" + "\n" + clientSecret, "utf-8")
}
