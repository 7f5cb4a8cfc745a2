/*
 * Tests the order list against the local server. It covers the empty state, paging with refresh
 * and load-more, opening rows to the wait or end-trip screen, and row changes from socket pushes
 * and wait-screen results. It also checks status texts and buttons per order state, rating and
 * resending from rows, the resend prompt chosen by reservation time, and logout on an invalid
 * token. The tall screen qualifier lets many rows lay out, and row() scrolls to each one before
 * reading it.
 */
package com.symetro.passenger.ui.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.db.SysSettingDao
import app.util.SharedPrefs
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsSysSetting
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Config(qualifiers = "h2400dp")
class OrderHistoryTest : OrderTestBase() {
    /**
     * Finds the order's position in recordList, scrolls there and settles so a view holder exists;
     * an unknown trade number gives -1 and the !! fails.
     */
    private fun OrderListActivity.row(tradeNo: String): View {
        val rv = findViewById<RecyclerView>(R.id.rvOrder)
        val pos = recordList.indexOfFirst { it.tradeNO == tradeNo }
        rv.scrollToPosition(pos)
        settle(200)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Formats now plus n minutes with seconds, the reservation-time form passed to placeOrder
     * here.
     */
    private fun inMinutes(n: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + n * 60000L))

    @Test
    fun historyShowsEmptyThenPagesRefreshesOpensRowsAndFollowsPushes() {
        val user = loggedIn()
        val list = launch(OrderListActivity::class.java)
        settle()
        assertTrue(list.findViewById<View>(R.id.llEmptyData).isShown)
        val done = finishedOrder()
        // Twenty waiting orders plus the finished one make 21: the refresh shows a first page of
        // 20 and load-more adds the 21st.
        val waiting = (1..20).map { placeOrder() }.last()
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        settle()
        val rv = list.findViewById<RecyclerView>(R.id.rvOrder)
        assertFalse(list.findViewById<View>(R.id.llEmptyData).isShown)
        assertEquals(20, rv.adapter!!.itemCount)
        refresh.autoLoadMore()
        settle()
        assertEquals(21, rv.adapter!!.itemCount)

        list.row(waiting).performClick()
        val wait = shadowOf(list).nextStartedActivityForResult
        // The row opens the wait screen for a result, passing its trade number; that request code
        // is what receiveResult answers.
        assertEquals(120, wait.requestCode)
        assertEquals(WaitDriverActivity::class.java.name, wait.intent.component!!.className)
        assertEquals(waiting, wait.intent.getStringExtra("para_order_detail"))
        // Cancelled on the wait screen: the row turns cancelled without a reload.
        shadowOf(list).receiveResult(wait.intent, Activity.RESULT_OK, Intent().putExtra("para_order_operation", 1))
        assertEquals(app.getString(R.string.been_cancel_char), list.row(waiting).text(R.id.tvOrderStatus))
        list.row(done).performClick()
        val trip = nextStarted()!!
        assertEquals(EndTripActivity::class.java.name, trip.component!!.className)
        assertEquals(done, trip.getStringExtra("para_order_detail"))

        // Server pushes only reach the list once its order socket is up for this passenger, so the
        // accept below changes the row without a refresh.
        awaitOrderSocket(user.passengerID)
        val next = list.recordList[1].tradeNO
        server.accept(next)
        settle()
        assertEquals(app.getString(R.string.started_char), list.row(next).text(R.id.tvOrderStatus))
        // A reload while its wait screen is open moves the row down: the opened order's row is still the one marked.
        list.row(next).performClick()
        val opened = shadowOf(list).nextStartedActivityForResult
        // A new order and a refresh shift every row down by one. The result below must still mark
        // the order that was opened, not whatever now sits at its old position.
        placeOrder()
        refresh.autoRefresh()
        settle()
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, Intent().putExtra("para_order_operation", 1))
        assertEquals(app.getString(R.string.been_cancel_char), list.row(next).text(R.id.tvOrderStatus))
    }

    @Test
    fun rowsShowTheirStatusAndActions() {
        loggedIn()
        val appointment = placeOrder(2, inMinutes(30))
        // Each order maps to its expected status text, whether the rate button shows, and the
        // resend button's label, or null when that button is hidden. The two cancelled orders
        // differ only in the second argument of server.cancel, which decides the label.
        val orders = listOf(
            placeOrder() to listOf(R.string.missed_char, false, null),
            appointment.also { server.status(it, 2) } to listOf(R.string.received_order_char, false, null),
            placeOrder().also { server.status(it, 2) } to listOf(R.string.started_char, false, null),
            placeOrder().also { server.accept(it) } to listOf(R.string.started_char, false, null),
            placeOrder().also { server.accept(it); server.pickup(it) } to listOf(R.string.picked_up_char, false, null),
            finishedOrder() to listOf(R.string.completed_char, true, R.string.send_again),
            placeOrder().also { server.cancel(it, 4) } to listOf(R.string.been_cancel_char, false, R.string.resend),
            placeOrder().also { server.cancel(it, 2) } to listOf(R.string.been_cancel_char, false, R.string.send_again))
        val list = launch(OrderListActivity::class.java)
        settle()
        for ((tradeNo, expected) in orders) {
            val row = list.row(tradeNo)
            val resend = expected[2] as Int?
            assertEquals(tradeNo, listOf(app.getString(expected[0] as Int), expected[1], resend != null, resend?.let { app.getString(it) }),
                listOf(row.text(R.id.tvOrderStatus), row.shown(R.id.tvComment), row.shown(R.id.tvReSend), resend?.let { row.text(R.id.tvReSend) }))
            // Only the appointment's row reads as an appointment call; all the others read as
            // immediate calls.
            assertEquals(app.getString(if (tradeNo == appointment) R.string.call_car_appointment else R.string.call_car_now), row.text(R.id.tvOrderType))
        }
        // The in-progress banner's list: only those statuses, 100 a page.
        val banner = launch(OrderListActivity::class.java, Intent(app, OrderListActivity::class.java).putExtra("para_order_status", "21,3"))
        settle()
        assertEquals(listOf(orders[4].first, orders[3].first), banner.recordList.map { it.tradeNO })
        assertEquals(100, banner.pageSize)
    }

    @Test
    fun ratesAndSendsAgainFromTheList() {
        loggedIn()
        val done = finishedOrder()
        val cancelled = placeOrder().also { server.cancel(it, 4) }
        val list = launch(OrderListActivity::class.java)
        settle()

        list.row(done).findViewById<View>(R.id.tvComment).performClick()
        // While the rating window is open, the dimming view behind it is shown; both close
        // together after a successful rating.
        val popup = list.appraiseWindow
        assertTrue(popup.isShowing)
        assertTrue(list.findViewById<View>(R.id.bg_view).isShown)
        popup.ratingBar.rating = 5f
        popup.confirmButton.performClick()
        settle()
        assertFalse(popup.isShowing)
        assertFalse(list.findViewById<View>(R.id.bg_view).isShown)
        assertEquals(listOf(true, 5), serverOrder(done).let { listOf(it["IsComment"], it["ServiceStar"]) })
        assertFalse(list.row(done).shown(R.id.tvComment))

        list.row(cancelled).findViewById<View>(R.id.tvReSend).performClick()
        assertEquals(app.getString(R.string.if_reorder), dialogMessage())
        tapDialog()
        settle()
        val wait = nextStarted()!!
        assertEquals(WaitDriverActivity::class.java.name, wait.component!!.className)
        val again = wait.getStringExtra("para_order_detail")!!
        assertEquals(1, serverOrder(again)["OrderStatus"])
        // Resending places a new status-1 order, which the list inserts at the top, growing to
        // three records.
        assertEquals(3, list.recordList.size)
        assertEquals(again, list.recordList[0].tradeNO)
    }

    /** An appointment whose time is nearer than BookMinTime is offered as a real-time call (ChangeImmediate 1). */
    @Test
    fun resendPromptAndModeFollowTheReservationTime() {
        loggedIn()
        val realTime = placeOrder().also { server.cancel(it, 4) }
        val early = placeOrder(2, inMinutes(30)).also { server.cancel(it, 2) }
        val near = placeOrder(2, inMinutes(30)).also { server.cancel(it, 2) }
        val list = launch(OrderListActivity::class.java)
        settle()
        val settings = SysSettingDao(app)
        // BookMinTime is raised to 60 after the list has loaded. The 30-minute reservation is then
        // too near, so the prompt names 60 and the resent order goes out as type 1 with no reserve
        // time. Lowered to 10, the early order keeps type 2 and its original time.
        settings.sync(listOf(ClsSysSetting("BookMinTime", "60", "", false)), settings.writableDatabase)
        fun resend(tradeNo: String, prompt: String, confirm: Boolean): Map<String, Any?>? {
            list.row(tradeNo).findViewById<View>(R.id.tvReSend).performClick()
            assertEquals(prompt, dialogMessage())
            tapDialog(if (confirm) R.id.tvConfirm else R.id.tvCancel)
            settle()
            return nextStarted()?.let { serverOrder(it.getStringExtra("para_order_detail")!!) }
        }
        // Cancelling the prompt starts no screen, so resend returns null.
        assertNull(resend(realTime, app.getString(R.string.if_reorder), false))
        assertEquals(listOf(1, ""), resend(near, app.getString(R.string.if_reorder1, 60), true)!!.let { listOf(it["OrderType"], it["ReserveTime"]) })
        settings.sync(listOf(ClsSysSetting("BookMinTime", "10", "", false)), settings.writableDatabase)
        assertEquals(listOf(2, serverOrder(early)["ReserveTime"]),
            resend(early, app.getString(R.string.if_reorder2), true)!!.let { listOf(it["OrderType"], it["ReserveTime"]) })
    }

    @Test
    fun invalidTokenLogsOut() {
        val user = loggedIn()
        user.accessToken = "expired"
        SharedPrefs("KT_Keeper_User").put(user)
        val list = launch(OrderListActivity::class.java)
        settle()
        assertEquals(app.getString(R.string.token_invalid), dialogMessage())
        // The stored user is cleared before the dialog is confirmed, and the list keeps its empty
        // view because no page was loaded.
        assertNull(SharedPrefs("KT_Keeper_User").get<ClsUser?>(null))
        tapDialog()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(list.findViewById<View>(R.id.llEmptyData).isShown)
    }
}
