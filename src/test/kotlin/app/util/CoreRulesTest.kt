/*
 * Checks four rules, each against a value the test builds itself. First, the SHA-256 hex that
 * RequestSigner.sign produces. Second, the status, error code and message that ApiMethods.apiCall
 * returns for each kind of thrown exception. Third, password encryption that the server's Aes
 * reverses with the app's key. Fourth, DateFormatter's three display forms. Strings come from the
 * app resources so that the tests follow the current locale.
 */
package app.util

import app.network.ApiMethods
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import standin.server.Aes
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.LocalDate

/** The rules the requests rest on: signing, failure mapping, password encryption, and dates as lists show them. */
class CoreRulesTest : AppTest() {
    @Test
    fun signatureHashesSortedKeysWithFormattedValuesWhateverTheMapOrder() {
        // The expected input shows the format: sorted keys joined as key=value with &, the Double
        // 12.34567 rounded to 12.3457, the Double 3.0 written as 3, and a fixed trailing segment
        // after the last &.
        val expected = MessageDigest.getInstance("SHA-256")
            .digest("Amount=12.3457&Count=5&Flag=true&Lat=3&Name=陳&SIGN_SALT_PLACEHOLDER".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val shuffled = linkedMapOf<String, Any>("Name" to "陳", "Lat" to 3.0, "Flag" to true, "Count" to 5, "Amount" to 12.34567)
        assertEquals(expected, RequestSigner.sign(shuffled))
        // The same digest from an insertion-ordered map and a sorted map shows that sign sorts the
        // keys itself.
        assertEquals(expected, RequestSigner.sign(shuffled.toSortedMap()))
    }

    @Test
    fun failedCallsMapToConnectTimeoutOrOtherCodes() {
        // apiCall catches what the block throws and returns a result object instead of propagating
        // the exception.
        fun fail(t: Throwable) = runBlocking { ApiMethods.apiCall { throw t } }.let { Triple(it.status, it.errorCode, it.errorMsg) }
        val connect = Triple("8888", "1000", app.getString(R.string.connection_fail))
        assertEquals(connect, fail(ConnectException()))
        assertEquals(connect, fail(UnknownHostException()))
        // An HTTP 500 maps to the same code and message as a refused connection or an unknown
        // host.
        assertEquals(connect, fail(HttpException(Response.error<Any>(500, "".toResponseBody()))))
        assertEquals(Triple("8888", "7777", app.getString(R.string.connection_timeout)), fail(SocketTimeoutException()))
        // Any exception not listed above falls to status 8888 with error code 8888.
        assertEquals(Triple("8888", "8888", app.getString(R.string.sys_error)), fail(IllegalStateException()))
    }

    @Test
    fun passwordsEncryptWithTheAppKeySoTheServerDecryptsThem() {
        val key = Base64Util.decode(app.getString(R.string.aes_key))
        // The app's Base64 key resource, once decoded, must equal the server's key bytes.
        assertEquals(Aes.appKey()!!.toList(), key.toList())
        for (password in listOf("abc123", "密碼pass1234567890")) {
            // The round trip also covers non-ASCII characters, which must survive encryption and
            // decryption unchanged.
            assertEquals(password, Aes.decrypt(Base64Util.encryptAes(password, key), key))
        }
    }

    @Test
    fun datesShowTodayThisYearOrTheFullDate() {
        val pattern = "yyyy-MM-dd HH:mm:ss"
        val today = LocalDate.now()
        // A date earlier this year that is not today: January 1, or January 2 when today is
        // January 1.
        val sameYear = if (today.dayOfYear == 1) today.plusDays(1) else today.withDayOfYear(1)
        fun shown(d: LocalDate) = DateFormatter.format("$d 08:05:09", pattern)
        // Today is shown as the localized today word, two spaces and HH:mm, with the seconds
        // dropped.
        assertEquals(app.getString(R.string.today) + "  08:05", shown(today))
        assertEquals("%02d-%02d 08:05".format(sameYear.monthValue, sameYear.dayOfMonth), shown(sameYear))
        assertEquals("${today.minusYears(1)} 08:05", shown(today.minusYears(1)))
        // Text that does not match the pattern yields an empty string, not an exception.
        assertEquals("", DateFormatter.format("not a date", pattern))
    }
}
