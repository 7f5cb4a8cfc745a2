package com.symetro.passenger.ui.order

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.order.socket.OrderSocket
import app.util.SharedPrefs
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.login.LoginActivity
import com.symetro.passenger.ui.setting.AboutUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the screen that waits for a driver, and the order socket's pushes, through placed orders
 * the test server then moves on. Each test opens the screen with an order's TradeNO. It then
 * checks the visible panel, the map markers and the dial intents. From the server's pushes it
 * checks the refresh broadcasts and the notifications. notifications and opens reduce each
 * notification to the screen it starts plus the order it carries, so several tests can compare
 * plain strings.
 */
class WaitDriverTest : OrderTestBase() {
    /**
     * setup() runs the activity through create, start and resume, so its first loads and the
     * socket connect begin at once.
     */
    private fun waitScreen(tradeNo: String) =
        Robolectric.buildActivity(WaitDriverActivity::class.java, Intent(app, WaitDriverActivity::class.java).putExtra("para_order_detail", tradeNo)).setup()

    private fun shown(a: WaitDriverActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The screen a notification opens and the order it carries. */
    private fun opens(n: android.app.Notification) = shadowOf(n.contentIntent).savedIntent.let {
        // For example, a notification for order T1 that opens WaitDriverActivity gives
        // "WaitDriverActivity T1".
        it.component!!.className.substringAfterLast('.') + " " + it.getStringExtra("para_order_detail")
    }

    @Test
    fun waitScreenShowsTheOrderTheDriverAndTheCallsAndInfo() {
        seedRemarks()
        loggedIn()
        // The call permission is granted first, so the call buttons start a dial intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val waiting = placeOrder()
        val a = waitScreen(waiting).get()
        settle(2000)
        assertTrue(shown(a, R.id.rlWaitOrderReceiving) && !shown(a, R.id.rlWaitDriver1))
        // With no driver yet, only the start and end markers are drawn.
        assertEquals(2, a.map!!.markers.size)
        a.findViewById<View>(R.id.tvCallService).performClick()
        // The number comes from the ServiceTel remark seeded above.
        assertEquals("tel:12345678", nextStarted()!!.data.toString())
        a.findViewById<View>(R.id.tvOrderInfo).performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertEquals(waiting, popup.contentView.findViewById<TextView>(R.id.tvOrderNum).text.toString())
        // The dimming view is shown only while the order info popup is open.
        assertTrue(shown(a, R.id.bg_view))
        popup.contentView.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(!shown(a, R.id.bg_view))

        val accepted = placeOrder()
        val driver = server.accept(accepted).order
        val b = waitScreen(accepted).get()
        settle(2000)
        assertTrue(shown(b, R.id.rlWaitDriver1) && !shown(b, R.id.rlWaitOrderReceiving))
        assertEquals(driver["DriverPlateNO"], b.findViewById<TextView>(R.id.tvPlate).text.toString())
        assertEquals(3, b.map!!.markers.size) // start, end and the car from GetOrderCarLocation
        val car = b.map!!.markers.last().position
        // 12 s is long enough for the car location to be fetched again, so the car marker is
        // expected to move.
        settle(12_000) // the car's location is fetched again and the car moves on
        assertNotEquals(car, b.map!!.markers.last().position)
        b.findViewById<View>(R.id.tvCallDriver).performClick()
        assertEquals("tel:${driver["DriverTel"]}", nextStarted()!!.data.toString())
    }

    @Test
    fun driverPushesUpdateTheWaitScreenNotifyInTheBackgroundAndEndOnTheTripEndScreen() {
        loggedIn()
        val tradeNo = placeOrder()
        val refreshes = broadcasts("com.symetro.passenger.refreshorder")
        val c = waitScreen(tradeNo) // starting the first screen connects the order socket
        val a = c.get()
        settle(2000)
        // delivered counts the sockets the accept push reached, and exactly one is expected: the
        // app's socket.
        assertEquals(1, server.accept(tradeNo).delivered)
        settle(2000)
        assertTrue(shown(a, R.id.rlWaitDriver1))
        assertEquals(0, notifications().size) // this very order is on screen
        server.message(tradeNo, "Your driver is outside")
        settle()
        assertEquals("Your driver is outside", dialogMessage())
        // Pausing and stopping sends the app to the background, so the pickup that follows is
        // expected to post a notification.
        c.pause().stop()
        server.pickup(tradeNo)
        settle()
        assertEquals("Channel_Order", notifications().single().channelId)
        assertEquals("WaitDriverActivity $tradeNo", opens(notifications().single()))
        c.restart().resume()
        server.finish(tradeNo)
        settle(2000)
        assertEquals(EndTripActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)
        // In order: the accept gives 21, the message 0, the pickup 3 and the finish 4.
        assertEquals(listOf(21, 0, 3, 4), refreshes.map { it.getIntExtra("para_order_status", -1) })
    }

    @Test
    fun socketMessagesMapToOrderStatusesAndNotificationsOpenTheMatchingScreen() {
        loggedIn()
        val a = placeOrder()
        val b = placeOrder()
        val refreshes = broadcasts("com.symetro.passenger.refreshorder")
        // Connecting directly, with no activity open, means every push has to be shown as a
        // notification.
        OrderSocket.instance.connect()
        settle(2000)
        server.accept(a)           // 108
        server.message(a, "hello") // 111
        server.status(a, 2)        // 1022 carrying OrderStatus 2
        server.pickup(a)           // 1051
        server.finish(a)           // 1061
        // Cancelling b, and no other call, is what gives the status 5 entry.
        server.cancel(b)           // 1041
        settle(2000)
        assertEquals(listOf("21 $a", "0 $a", "2 $a", "3 $a", "4 $a", "5 $b"),
            refreshes.map { "${it.getIntExtra("para_order_status", -1)} ${it.getStringExtra("para_order")}" })
        // No screen is started, so each goes to a notification: live statuses reopen the wait screen.
        assertEquals(listOf("EndTripActivity $a", "EndTripActivity $b", "WaitDriverActivity $a", "WaitDriverActivity $a",
            "WaitDriverActivity $a", "WaitDriverActivity $a"), notifications().map { opens(it) }.sorted())
    }

    @Test
    fun aReservationComingDueOffersResendingOrCancellingTheOrder() {
        loggedIn()
        // Type 2 with a time 15 minutes ahead makes a reservation, which the server's due() can
        // then expire.
        val tradeNo = placeOrder(2, minutesFromNow(15))
        val cancels = broadcasts("com.symetro.passenger.cancelorder")
        val a = waitScreen(tradeNo).get()
        settle(2000)
        server.due(tradeNo)
        settle()
        assertTrue(dialogMessage()!!.contains("暫時未有司機接單"))
        tapDialog(R.id.tvConfirm) // more than BookMinTime ahead: resend as a reservation at once
        settle(2000)
        val resent = a.tradeNO
        // Resending creates a new order under a new TradeNO, which the screen takes over.
        assertNotEquals(tradeNo, resent)
        // The old order is cancelled (status 5). The resent one is back to status 1 and is still a
        // type 2 reservation.
        assertEquals(5, serverOrder(tradeNo)["OrderStatus"])
        assertEquals(listOf(1, 2), serverOrder(resent).let { listOf(it["OrderStatus"], it["OrderType"]) })
        assertTrue(shown(a, R.id.rlWaitOrderReceiving))

        server.due(resent)
        settle()
        tapDialog(R.id.tvCancel)
        settle(2000)
        // The cancel broadcast carries status 5, cancel type 0 and the resent order's number.
        assertEquals("5 0 $resent", cancels.single().let {
            "${it.getIntExtra("para_order_status", -1)} ${it.getIntExtra("para_order_cancel_type", -1)} ${it.getStringExtra("para_order")}" })
        // The wait screen cancels it through Passenger/CancelOrder and leaves as after its own cancel.
        assertEquals(listOf(5, "passenger"), serverOrder(resent).let { listOf(it["OrderStatus"], it["Canceler"]) })
        assertTrue(a.isFinishing)
        // An operation code of 1 in the result tells the screen that opened it that the order was
        // cancelled.
        assertEquals(1, shadowOf(a).resultIntent.getIntExtra("para_order_operation", 0))
    }

    @Test
    fun socketRefusingTheTokenLogsOut() {
        val user = loggedIn()
        // Saving a token the server does not know makes the socket's auth fail.
        SharedPrefs("KT_Keeper_User").put(user.apply { accessToken = "no-such-token" })
        launch(AboutUsActivity::class.java) // the first screen connects the socket
        settle(2000)
        // Refused auth clears the saved user before the dialog is shown.
        assertNull(SharedPrefs("KT_Keeper_User").get<ClsUser?>(null))
        assertEquals(app.getString(R.string.token_invalid), dialogMessage())
        tapDialog(R.id.tvConfirm)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
