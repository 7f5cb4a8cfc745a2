/*
 * Covers the app's start. VersionActivity checks for an update and stores the base data,
 * LoadingActivity shows the splash with an ad and a countdown, and then the login or main screen
 * follows. Tests advance device time with settle, so the countdown can be read tick by tick, and
 * they inspect the local databases through the DAOs. The update check is fed through Play's
 * FakeAppUpdateManager. The app object is checked for its refresh texts, its top activity, and the
 * order socket reconnecting when the app returns to the front.
 */
package com.symetro.passenger.ui.version

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.db.AdsDao
import app.db.RemarkDao
import app.db.SysSettingDao
import app.order.socket.OrderSocket
import app.order.socket.SocketClient
import app.ui.version.VersionCompleteListener
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAds
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.loading.AdsWebActivity
import com.symetro.passenger.ui.loading.LoadingActivity
import com.symetro.passenger.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    /**
     * Stores one ad with the given link through AdsDao.sync on a writable database, which is
     * closed afterwards.
     */
    private fun storeAd(url: String) {
        val dao = AdsDao(app)
        val db = dao.writableDatabase
        dao.sync(listOf(ClsAds("7", "Passenger", "ad_1.png", 640.0, 360.0, 1, "", url, false, 1, "")), db)
        db.close()
    }

    @Test
    fun launcherStoresTheBaseInfoThenTheSplashShowsAnAdCountsDownAndGoesToLogin() {
        launch(VersionActivity::class.java)
        // VersionActivity finishes its work asynchronously, so the test waits until it has started
        // the next screen.
        settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val splash = nextStarted()!!
        assertEquals(LoadingActivity::class.java.name, splash.component!!.className)
        // The base info is stored, and both ad images were preloaded before the splash.
        assertEquals(listOf("1", "2"), AdsDao(app).queryLoaded().map { it.adID }.sorted())
        assertEquals(listOf("現金", "八達通", "信用卡"), RemarkDao(app).queryByType("PayMethod").map { it.dicValue })
        assertEquals("10", SysSettingDao(app).queryById("BookMinTime")!!.settingValue)
        val loading = launch(LoadingActivity::class.java, splash)
        assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.ivAds).visibility)
        assertEquals("5", loading.text(R.id.tvTimeCounter))
        // The counter starts at "5". After 4.5 s, four one-second ticks give "1" and nothing has
        // been started yet; by 5.5 s the login screen follows.
        settle(4500)
        assertEquals("1", loading.text(R.id.tvTimeCounter))
        assertNull(nextStarted())
        settle(1000)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun anAllowedImmediateUpdateOpensThePlayFlowOtherwiseTheSplashFollows() {
        // Installs the fake manager and hands its update info to a VersionCompleteListener for the
        // activity. It then runs the main looper so that the success callback fires.
        fun check(version: VersionActivity, fake: FakeAppUpdateManager) {
            version.updateManager = fake
            fake.appUpdateInfo.addOnSuccessListener(VersionCompleteListener(version))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The activity is only built, not created, so nothing but the listener drives it.
        val updating = Robolectric.buildActivity(VersionActivity::class.java).get()
        val fake = FakeAppUpdateManager(app).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        check(updating, fake)
        // An allowed immediate update shows Play's immediate flow and starts no other screen.
        assertTrue(fake.isImmediateFlowVisible)
        assertNull(nextStarted())
        // A flexible-only update and no update at all both fall through to the splash, and
        // VersionActivity finishes.
        for (other in listOf(FakeAppUpdateManager(app).apply { setUpdateAvailable(2, AppUpdateType.FLEXIBLE) },
                FakeAppUpdateManager(app).apply { setUpdateNotAvailable() })) {
            val version = Robolectric.buildActivity(VersionActivity::class.java).get()
            check(version, other)
            assertEquals(LoadingActivity::class.java.name, nextStarted()!!.component!!.className)
            assertTrue(version.isFinishing)
        }
    }

    @Test
    fun splashGoesHomeWithAStoredUserAndHidesTheAdWhenNoneIsLoaded() {
        loggedIn()
        val loading = launch(LoadingActivity::class.java)
        // No ad has been loaded, so the ad view is hidden. With a stored user, the countdown ends
        // on the main screen instead of the login screen.
        assertEquals(View.GONE, loading.findViewById<View>(R.id.ivAds).visibility)
        settle(6000)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun tappingTheAdOpensItsLinkAndGoesOnAfterwardAnAdWithoutLinkOpensNothingAndCountsOn() {
        storeAd("http://127.0.0.1/promo")
        val loading = launch(LoadingActivity::class.java)
        loading.findViewById<View>(R.id.ivAds).performClick()
        // The link opens as an ACTION_VIEW intent with the ad's address as its data.
        val link = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://127.0.0.1/promo", link.dataString)
        // The countdown stops while the link is open; coming back goes on.
        settle(6000)
        assertNull(nextStarted())
        // The link was opened for a result. Returning that result starts the login screen at once,
        // with no further wait.
        shadowOf(loading).receiveResult(link, Activity.RESULT_OK, null)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)

        storeAd("")
        // The ad record now has an empty link.
        val again = launch(LoadingActivity::class.java)
        again.findViewById<View>(R.id.ivAds).performClick()
        settle(6000)
        // The login screen is the first activity started after the tap, so tapping an ad without a
        // link started nothing and the countdown ran on.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun countdownEndingInTheBackgroundJumpsOnReturn() {
        val splash = Robolectric.buildActivity(LoadingActivity::class.java).setup()
        // Stopping the only activity puts the app in the background. The countdown ends there, but
        // the jump to the next screen waits.
        splash.pause().stop()
        assertTrue(app.isInBackground())
        settle(6000)
        assertNull(nextStarted())
        splash.restart().resume()
        // On return, the jump happens during resume itself, with no settle in between.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun adsWebShowsItsLinkAndClosesWithOk() {
        val url = "http://127.0.0.1/promo"
        val intent = Intent(app, AdsWebActivity::class.java).putExtra("para_title", "優惠").putExtra("para_url", url)
        val web = launch(AdsWebActivity::class.java, intent)
        assertEquals("優惠", web.text(R.id.tvTitle))
        assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.wvAds)).lastLoadedUrl)
        web.findViewById<View>(R.id.ivLeftBack).performClick()
        assertTrue(web.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        val again = launch(AdsWebActivity::class.java, intent)
        // The back icon and the back key both finish with RESULT_OK, so the splash that opened the
        // page goes on either way.
        @Suppress("DEPRECATION") again.onBackPressed()
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
    }

    @Test
    fun appGivesRefreshTextsTracksActivitiesAndReconnectsTheSocketBackInFront() {
        loggedIn()
        // Disconnects first, so that the connection awaited below is one the app opened itself,
        // not one left over from an earlier test.
        OrderSocket.instance.disconnect(true)
        val screen = Robolectric.buildActivity(AdsWebActivity::class.java).setup()
        // A refresh layout gets the app's header and footer texts.
        val refresh = SmartRefreshLayout(screen.get())
        (screen.get().window.decorView as ViewGroup).addView(refresh)
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        val texts = texts(refresh.refreshHeader!!.view) + texts(refresh.refreshFooter!!.view)
        assertTrue(texts.containsAll(listOf(app.getString(R.string.header_pulling), app.getString(R.string.footer_pulling))))
        // The app tracks the resumed activity as its top one.
        assertEquals(screen.get(), app.getTopActivity())
        // The first start of a logged-in app connects the order socket; back in front it connects again.
        settleUntil { SocketClient.instance.connectThread?.socket?.isConnected == true }
        val first = SocketClient.instance.connectThread!!
        screen.pause().stop()
        assertTrue(app.isInBackground())
        // The connection is dropped while the app is in the background, so only the return to the
        // front can open the new one.
        OrderSocket.instance.disconnect(false)
        screen.restart().resume()
        assertFalse(app.isInBackground())
        settleUntil { SocketClient.instance.connectThread?.socket?.isConnected == true }
        // The app opened a new connect thread rather than reusing the first one.
        assertNotSame(first, SocketClient.instance.connectThread)
        assertTrue(SocketClient.instance.connectThread!!.socket!!.isConnected)
        // Disconnects again so that the socket does not outlive the test.
        OrderSocket.instance.disconnect(true)
    }
}
