/*
 * Base class for the Robolectric tests. Before each test it starts the server on the API URL's
 * port and the port after it. Its helpers move device time, launch activities, read views, toasts
 * and started intents, and create logged-in members through the app's real request code. HTTP runs
 * on real threads while the main looper runs on Robolectric's clock, so settle and settleUntil mix
 * short real sleeps with looper time. Tests call them after any action whose result comes back
 * from the server.
 */
package com.symetro.passenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import app.network.ApiMethods
import app.network.register
import app.util.Base64Util
import app.util.JsonConverter
import app.util.SharedPrefs
import com.symetro.passenger.entity.ClsUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.Server
import standin.server.StandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the tests: the app in Robolectric against the backend stand-in, started once per JVM on
 * the port the app's settings name.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The cast fails if the manifest names a different Application class.
     */
    val app: KTApplication get() = RuntimeEnvironment.getApplication() as KTApplication
    lateinit var server: Server

    @Before
    fun startServer() {
        // The port comes from the same URL resource the app uses, so the app and the server always
        // agree on it.
        val port = Uri.parse(app.getString(R.string.api_base_url)).port
        server = StandIn.start(port, port + 1)
    }

    /** Runs [millis] of device time on the main looper, giving background work (HTTP) real time too. */
    fun settle(millis: Long = 1500) {
        var left = millis
        do {
            // The 30 ms real sleep lets HTTP threads make progress between looper steps.
            Thread.sleep(30)
            // Each step advances device time by at most 100 ms: millis 250 runs steps of 100, 100
            // and 50. The do-while always runs once, idling for 0 ms when millis is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
        } while (left > 0)
    }

    /**
     * Lets device time pass in short steps until [done] holds (failing after [limit] ms of it), then
     * [after] ms more, so that what follows the awaited change (a list's refresh ending) completes.
     */
    fun settleUntil(limit: Long = 30000, after: Long = 0, done: () -> Boolean) {
        var left = limit
        while (!done()) {
            // The condition is checked before each step, so one that already holds passes at once,
            // even with limit 0.
            assertTrue("not reached within $limit ms of device time", left > 0)
            // Each step is 100 ms of device time, so limit 30000 allows up to 300 checks.
            settle(100)
            left -= 100
        }
        if (after > 0) settle(after)
    }

    /** Builds, creates, starts and resumes an activity of the app. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** The text a screen's TextView [id] shows. */
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The links a TextView shows, in reading order. */
    fun TextView.links(): List<ClickableSpan> = (text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) } }

    /** The intent of the next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The text of the latest toast in the whole test, or null if no toast was shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** A phone number no other test has used on this server. */
    fun newPhone(): String = "9" + (1000000 + phones.incrementAndGet() + (System.nanoTime() % 100000) * 10).toString().takeLast(7)

    /** Registers a member through the app's own request code and stores it as the logged-in user. */
    fun loggedIn(phone: String = newPhone(), password: String = "abc123"): ClsUser = runBlocking {
        // A code must be requested first so that the server has one for lastCode to return below.
        ApiMethods.sendVerificationCode(4, phone, ApiMethods.getPassengerToken())
        val key = Base64Util.decode(app.getString(R.string.aes_key))
        val params = sortedMapOf<String, Any>()
        val reply = ApiMethods.apiCall {
            // Line breaks are stripped from the Base64 ciphertext; lastCode(phone)!! fails if the
            // code request above did not reach the server.
            register(ApiMethods.getPassengerToken(), params, phone, "Tester", "M",
                Base64Util.encryptAes(password, key).replace("\n", ""), server.lastCode(phone)!!, 2, "")
        }
        val user = JsonConverter.convertValue(reply.jsonResult, ClsUser::class.java)!!
        // Stored under KT_Keeper_User, the key that tests read and overwrite to set or clear the
        // logged-in user.
        SharedPrefs("KT_Keeper_User").put(user)
        user
    }

    companion object {
        /**
         * Shared by every test instance in the JVM, so each call to newPhone draws a new count.
         */
        private val phones = AtomicInteger()
    }
}
