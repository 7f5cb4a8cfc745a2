/*
 * Feeds FCM data messages and new tokens to FirebasePushService and checks the notifications it
 * posts: their channel, their text and the intent a tap would send. The push helper snapshots the
 * posted notifications, delivers one message and returns the single new one, so each check sees
 * only what that message added. Which screen a tap opens depends on the data fields and on whether
 * an activity of the app is alive.
 */
package com.symetro.passenger.utils.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.ui.sysmsg.SysMessageFragment
import app.util.SharedPrefs
import com.google.firebase.messaging.RemoteMessage
import com.symetro.passenger.AppTest
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.sysmessage.SysMessageActivity
import com.symetro.passenger.ui.sysmessage.SysMessageDetailActivity
import com.symetro.passenger.ui.version.VersionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PushTest : AppTest() {
    /**
     * This is a getter, not a stored value, so every use builds and creates a fresh service.
     */
    private val service get() = Robolectric.buildService(FirebasePushService::class.java).create().get()

    /** Delivers a data message as the push service would; returns the notification it posted, or null. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val before = nm.allNotifications
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())
        // New notifications are found by identity against the earlier list. singleOrNull gives
        // null both when nothing was posted and when more than one was.
        return nm.allNotifications.filter { n -> before.none { it === n } }.singleOrNull()
    }

    /**
     * Returns the intent that a tap on the notification would send, read from its PendingIntent,
     * or null when the notification has no content intent.
     */
    private fun tap(n: Notification): Intent? = n.contentIntent?.let { shadowOf(it).savedIntent }

    /**
     * Formats a time offset from now in the yyyy-MM-dd HH:mm:ss form used for ExpireTime, in the
     * default locale.
     */
    private fun time(offsetMs: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + offsetMs))

    @Test
    fun systemMessagePushNotifiesOpensItsDetailAndRefreshesTheOpenList() {
        val me = loggedIn().passengerID
        val news = launch(SysMessageActivity::class.java)
        val sys = news.fragments[0] as SysMessageFragment
        settleUntil(after = 300) { sys.messages.size == 3 }
        // Emptying the loaded list means it can reach 3 again only by reloading after the push.
        sys.messages.clear()
        // Type 301 with an AnnounceID posts on Channel_Sys while the messages screen is alive, and
        // a tap opens that announcement as type 1.
        val n = push("PassengerID" to me, "Msg_Type" to "301", "AnnounceID" to "102", "Message" to "新增預約叫車功能")!!
        assertEquals("Channel_Sys", n.channelId)
        assertEquals("新增預約叫車功能", n.extras.getString(Notification.EXTRA_TEXT))
        val open = tap(n)!!
        assertEquals(SysMessageDetailActivity::class.java.name, open.component!!.className)
        assertEquals("102", open.getStringExtra("para_sys_info_id"))
        assertEquals(1, open.getIntExtra("para_sys_info_type", 0))
        settleUntil(after = 300) { sys.messages.size == 3 }   // the list reloaded on the broadcast
    }

    @Test
    fun pushFilterRules() {
        val me = loggedIn().passengerID
        // dropped
        assertNull(push("PassengerID" to me, "Msg_Type" to "108", "ExpireTime" to time(-60_000)))
        assertNull(push("PassengerID" to "P0", "Msg_Type" to "108"))
        assertNull(push("PassengerID" to me, "Msg_Type" to "0"))
        assertNull(push("PassengerID" to me))
        // shown: not yet expired; no PassengerID (even when nobody is logged in)
        assertEquals("Channel_Order", push("PassengerID" to me, "Msg_Type" to "108", "ExpireTime" to time(600_000))!!.channelId)
        SharedPrefs("KT_Keeper_User").clear()
        // With no stored user, a message that names a passenger is dropped.
        assertNull(push("PassengerID" to me, "Msg_Type" to "108"))
        assertEquals("Channel_Other", push("Message" to "hello")!!.channelId)
    }

    @Test
    fun pushChannelsAndTaps() {
        val me = loggedIn().passengerID
        // no activity alive: any passenger message opens the app's start
        val dead = push("PassengerID" to me, "Msg_Type" to "301", "AnnounceID" to "101")!!
        // With no activity alive, the same type 301 goes on Channel_Order instead of Channel_Sys
        // and opens VersionActivity.
        assertEquals("Channel_Order", dead.channelId)
        assertEquals(VersionActivity::class.java.name, tap(dead)!!.component!!.className)
        assertEquals(VersionActivity::class.java.name, tap(push("Message" to "x")!!)!!.component!!.className)
        launch(SysMessageActivity::class.java)
        val traffic = push("PassengerID" to me, "Msg_Type" to "401", "InfoID" to "202")!!
        assertEquals("Channel_Traffic", traffic.channelId)
        assertEquals("202", tap(traffic)!!.getStringExtra("para_sys_info_id"))
        assertEquals(2, tap(traffic)!!.getIntExtra("para_sys_info_type", 0))
        val order = push("PassengerID" to me, "Msg_Type" to "108")!!
        assertEquals("Channel_Order", order.channelId)
        // Once an activity is alive, type 108 and a plain message both open nothing, unlike the
        // plain message above.
        assertNull(order.contentIntent)
        assertNull(push("Message" to "y")!!.contentIntent)
    }

    @Test
    fun newTokenIsStoredAndUploaded() {
        val tel = newPhone()
        loggedIn(tel)
        launch(MainActivity::class.java)
        settle(500)
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", SharedPrefs("NOTIFY_TOKEN").getString(""))
        // The server updates the member record on another thread, so it is read under server.lock.
        settleUntil(after = 300) { synchronized(server.lock) { server.members.byTel(tel)!!.deviceToken } == "fcm-token-1" }
    }
}
