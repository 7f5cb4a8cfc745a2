/*
 * Drives a finished order through the end-trip screen: its status, start point and multi-point
 * route are shown. The rating popup refuses a zero-star confirm with a toast and then sends four
 * stars with a comment, which the server stores, and the already open order list drops its rate
 * button. Send-again asks through a dialog, creates a new status-1 order and opens the wait screen
 * with flag 1 while the trip screen finishes.
 */
package com.symetro.passenger.ui.order

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.symetro.passenger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EndTripTest : OrderTestBase() {
    @Test
    fun finishedTripShowsItsRouteIsRatedAndSentAgain() {
        loggedIn()
        val tradeNo = finishedOrder()
        // The list is launched first and kept alive, so the later row check shows it picked up the
        // rating without being relaunched.
        val list = launch(OrderListActivity::class.java)
        settle()
        val trip = launch(EndTripActivity::class.java, Intent(app, EndTripActivity::class.java).putExtra("para_order_detail", tradeNo))
        settle()
        assertEquals(app.getString(R.string.completed_char), trip.text(R.id.tvStatus))
        assertEquals("中環站", trip.text(R.id.tvStartPoint))
        assertTrue(trip.map!!.polylines.single().points.size > 2)

        trip.findViewById<View>(R.id.tvToAppraise).performClick()
        val popup = trip.evaluatePopup
        assertTrue(popup.isShowing)
        popup.confirmButton.performClick()
        // A confirm with no stars only toasts and leaves the popup open, which is why the same
        // popup is reused for the real rating.
        assertEquals(app.getString(R.string.star0_appraise), lastToast())
        popup.ratingBar.rating = 4f
        popup.evaluateInput.setText("準時")
        // The counter is the typed length over a 100-character limit: 準時 is two characters, giving
        // 2/100.
        assertEquals("2/100", popup.numberText.text.toString())
        popup.confirmButton.performClick()
        settle()
        assertFalse(popup.isShowing)
        assertEquals(listOf(true, 4, "準時"), serverOrder(tradeNo).let { listOf(it["IsComment"], it["ServiceStar"], it["ServiceComment"]) })
        // After rating, the status text switches from the completed label to the finished-trip
        // label and the look-over button appears.
        assertEquals(app.getString(R.string.finish_trip), trip.text(R.id.tvStatus))
        assertEquals(View.VISIBLE, trip.findViewById<View>(R.id.tvLookOverAppraise).visibility)
        val row = list.findViewById<RecyclerView>(R.id.rvOrder).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvComment).visibility)

        trip.findViewById<View>(R.id.tvSendAgain).performClick()
        assertEquals(app.getString(R.string.if_reorder2), dialogMessage())
        tapDialog()
        settle()
        val wait = nextStarted()!!
        assertEquals(WaitDriverActivity::class.java.name, wait.component!!.className)
        assertEquals(1, serverOrder(wait.getStringExtra("para_order_detail")!!)["OrderStatus"])
        assertEquals(1, wait.getIntExtra("para_order_detail_flag", 0))
        assertTrue(trip.isFinishing)
    }
}
