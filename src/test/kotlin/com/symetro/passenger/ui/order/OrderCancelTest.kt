/*
 * Covers cancelling an order from the wait screen and from the cancel-reason screen. A successful
 * cancel sets the server order to status 5 with the chosen reason text as CancelResult, and the
 * closing screen hands its result back to the order list so the row changes without a reload.
 * Blank "other" text and a missing network both stop the send. Refusal codes for an unknown order,
 * another member's order and an already cancelled one each show their own dialog and keep the
 * screen open.
 */
package com.symetro.passenger.ui.order

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.order.socket.OrderSocket
import com.symetro.passenger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OrderCancelTest : OrderTestBase() {
    /**
     * Opens the reason screen for one trade number, passed the same way the list and wait screen
     * pass it.
     */
    private fun cancelScreen(tradeNo: String) =
        launch(OrderCancelActivity::class.java, Intent(app, OrderCancelActivity::class.java).putExtra("para_order_detail", tradeNo))

    /**
     * Reads the status text of the first list row, which holds the single order these tests place
     * before opening the list.
     */
    private fun rowStatus(list: RecyclerView) =
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvOrderStatus).text.toString()

    @Test
    fun cancellingOnTheWaitScreenTurnsTheOrderListRowCancelled() {
        loggedIn()
        val tradeNo = placeOrder()
        val list = launch(OrderListActivity::class.java)
        settle(2000)
        val rows = list.findViewById<RecyclerView>(R.id.rvOrder)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row starts the wait screen for a result, so the test launches it by hand from the
        // captured intent and later feeds the wait screen's result code and data back through
        // receiveResult.
        val started = shadowOf(list).nextStartedActivityForResult
        val wait = launch(WaitDriverActivity::class.java, started.intent)
        settle(2000)
        wait.findViewById<View>(R.id.tvCancel).performClick()
        settle(2000)
        assertEquals(app.getString(R.string.cancel_success), lastToast())
        assertTrue(wait.isFinishing)
        // The wait screen cancels without a reason, so CancelResult stays empty while the status
        // becomes 5.
        assertEquals(listOf(5, ""), serverOrder(tradeNo).let { listOf(it["OrderStatus"], it["CancelResult"]) })
        shadowOf(list).receiveResult(started.intent, shadowOf(wait).resultCode, shadowOf(wait).resultIntent)
        settle(300)
        assertEquals(app.getString(R.string.been_cancel_char), rowStatus(rows))
    }

    @Test
    fun cancelScreenSendsTheChosenReason() {
        // Stores the cancel reasons the screen lists as rows; the reason sent below is the one
        // stored for the third row.
        seedRemarks()
        loggedIn()
        val tradeNo = placeOrder()
        val a = cancelScreen(tradeNo)
        val rows = a.findViewById<LinearLayout>(R.id.llContainer)
        assertTrue(rows.getChildAt(0).isSelected) // the first reason is preselected
        // Selection is single: tapping another row clears the preselected first one.
        rows.getChildAt(2).performClick()
        assertTrue(!rows.getChildAt(0).isSelected && rows.getChildAt(2).isSelected)
        a.findViewById<View>(R.id.btnConfirm).performClick()
        settle(2000)
        assertEquals(listOf(5, "行程有變"), serverOrder(tradeNo).let { listOf(it["OrderStatus"], it["CancelResult"]) })
        assertTrue(a.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun cancelScreenWithoutReasonsChoosesOtherWhichNeedsTextAndTheNetworkIsUp() {
        loggedIn()
        val tradeNo = placeOrder()
        val a = cancelScreen(tradeNo) // no reasons stored: "other" is chosen, with its text box
        val confirm = a.findViewById<View>(R.id.btnConfirm)
        assertTrue(a.findViewById<View>(R.id.llOther).isSelected)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llReason).visibility)
        // Text of only spaces counts as empty, so confirm just toasts and nothing is sent.
        a.findViewById<EditText>(R.id.etReason).setText("   ")
        confirm.performClick()
        assertEquals(app.getString(R.string.input_cancel_reason), lastToast())
        a.findViewById<EditText>(R.id.etReason).setText("Plans changed")
        // "Plans changed" is 13 characters against the 100-character limit.
        assertEquals("13/100", a.findViewById<TextView>(R.id.tvNum).text.toString())

        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork
        val capabilities = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkCapabilities(network)
        // Removing the active network's capabilities makes the screen see no usable network, so
        // confirm shows the network dialog and the order stays at status 1. Restoring the saved
        // capabilities lets the same confirm go through.
        cm.setNetworkCapabilities(network, null)
        confirm.performClick()
        settle()
        assertEquals(app.getString(R.string.please_check_network), dialogMessage())
        assertEquals(1, serverOrder(tradeNo)["OrderStatus"])
        tapDialog(R.id.tvConfirm)
        cm.setNetworkCapabilities(network, capabilities)
        confirm.performClick()
        settle(2000)
        assertEquals(listOf(5, "Plans changed"), serverOrder(tradeNo).let { listOf(it["OrderStatus"], it["CancelResult"]) })
    }

    @Test
    fun refusedCancelsShowTheErrorCodesMessage() {
        seedRemarks()
        loggedIn()
        val others = placeOrder()
        // The second loggedIn switches the user, so the first order belongs to another member and
        // its cancel is refused as such.
        loggedIn()
        val done = placeOrder()
        server.cancel(done)
        // Each trade number maps to the message its refusal code shows: an unknown number, another
        // member's order and an order the server already cancelled.
        val cases = mapOf("T-none" to R.string.order_not_exist, others to R.string.error_order_member_invalid,
            done to R.string.error_order_status_invalid1)
        for ((tradeNo, message) in cases) {
            val a = cancelScreen(tradeNo)
            a.findViewById<View>(R.id.btnConfirm).performClick()
            settle(2000)
            assertEquals(tradeNo, app.getString(message), dialogMessage())
            assertTrue(!a.isFinishing)
            tapDialog(R.id.tvConfirm)
        }
        // The wait screen maps the same codes: the driver cancelled before the passenger did.
        val late = placeOrder()
        val wait = launch(WaitDriverActivity::class.java, Intent(app, WaitDriverActivity::class.java).putExtra("para_order_detail", late))
        settle(2000)
        // Disconnecting the order socket keeps the server's cancel push from reaching the wait
        // screen first, so the tap still goes to the server and comes back with the status
        // refusal.
        OrderSocket.instance.disconnect(true) // its push has not come yet
        server.cancel(late)
        wait.findViewById<View>(R.id.tvCancel).performClick()
        settle(2000)
        assertEquals(app.getString(R.string.error_order_status_invalid1), dialogMessage())
    }
}
