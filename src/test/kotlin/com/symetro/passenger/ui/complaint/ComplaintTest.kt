/*
 * Exercises the passenger complaint screens against the test server held by AppTest. It covers
 * filing a complaint on an order, listing complaint records with paging, opening a complaint's
 * detail and the trip behind it, and closing screens launched without their extra. Orders and
 * complaints are created through the app's own request functions under runBlocking, so each test
 * calls loggedIn() first to store a passenger id and token. Assertions then read either the views,
 * after settleUntil lets asynchronous loads finish, or the server's stored complaints under
 * server.lock.
 */
package com.symetro.passenger.ui.complaint

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.ApiMethods
import app.network.complainOrder
import app.network.sendOrder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.EndTripActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ComplaintTest : AppTest() {
    /** A new order of the logged-in user (Tsim Sha Tsui → Central), sent through the app's request code. */
    private fun order(): String = runBlocking {
        // Both the id and the token come from the stored login, so order() only works after
        // loggedIn().
        val id = ApiMethods.getPassengerId()
        val token = ApiMethods.getPassengerToken()
        val r = ApiMethods.apiCall {
            // These pickup and drop-off names and coordinates are what the detail screen later
            // shows as start and end point. The result's TradeNO field becomes the returned trade
            // number.
            sendOrder(id, token, sortedMapOf(), "尖沙咀", "", "114.1722", "22.2988", "", null, null, null, null, null,
                "中環", "", "114.1588", "22.2819", "", 0, 1, 1, "", 0, 0, 0, 0, 0, "", "", false, "", "", 1000)
        }
        (r.jsonResult as Map<*, *>)["TradeNO"] as String
    }

    /**
     * Files a complaint on tradeNo straight through complainOrder, without the form. It returns
     * the server's ComplaintID, which a record row later passes on as para_complaint_id.
     */
    private fun complain(tradeNo: String, text: String): String = runBlocking {
        val id = ApiMethods.getPassengerId()
        val token = ApiMethods.getPassengerToken()
        (ApiMethods.apiCall { complainOrder(id, token, sortedMapOf(), 0, text, tradeNo) }.jsonResult as Map<*, *>)["ComplaintID"] as String
    }

    /**
     * Measures and lays out the list at a fixed 1080×1920 so RecyclerView creates its row views.
     * Without a layout pass, getChildAt has no rows to return.
     */
    private fun list(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.rvComplaint).apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }

    /**
     * Reads SmartRefreshLayout's private mEnableLoadMore flag by reflection to learn whether the
     * activity left load-more on after a page arrived.
     */
    private fun loadMoreOn(l: SmartRefreshLayout) =
        SmartRefreshLayout::class.java.getDeclaredField("mEnableLoadMore").apply { isAccessible = true }.getBoolean(l)

    @Test
    fun fileAComplaintOnAnOrder() {
        loggedIn()
        val tradeNo = order()
        // Launches the form with the trade number in para_order_detail, the extra the form
        // requires.
        val a = launch(ComplaintActivity::class.java, Intent(app, ComplaintActivity::class.java).putExtra("para_order_detail", tradeNo))
        // With the text still empty, confirm only toasts the prompt.
        a.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(app.getString(R.string.pls_enter_complaint), lastToast())
        a.findViewById<EditText>(R.id.etComplaint).setText("司機態度欠佳")
        // The counter shows typed characters out of 200, so the six-character complaint reads
        // 6/200.
        assertEquals("6/200", a.findViewById<TextView>(R.id.tvNum).text.toString())
        a.findViewById<View>(R.id.btnConfirm).performClick()
        // The form finishes once the server accepted the complaint, so the last stored complaint
        // is the one just filed.
        settleUntil(after = 300) { a.isFinishing }
        val c = synchronized(server.lock) { server.orders.complaints.values.last() }
        assertEquals(tradeNo, c["TradeNO"])
        assertEquals("司機態度欠佳", c["Comment"])
        assertEquals(app.getString(R.string.complaint_success), lastToast())
    }

    @Test
    fun complaintRecordsOpenTheirDetailAndTheTrip() {
        loggedIn()
        val tradeNo = order()
        // Has the server accept the order and keeps the driver's plate to compare with the detail
        // screen.
        val plate = server.accept(tradeNo).order["DriverPlateNO"]
        val id = complain(tradeNo, "車廂有異味")
        val records = launch(ComplaintRecordActivity::class.java)
        // Records load asynchronously, so the test waits for the activity's complaints list before
        // reading row 0.
        settleUntil(after = 300) { records.complaints.isNotEmpty() }
        val row = list(records).getChildAt(0)
        assertEquals("車廂有異味", row.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals("待處理", row.findViewById<TextView>(R.id.tvStatus).text.toString())
        row.performClick()
        val open = nextStarted()!!
        assertEquals(id, open.getStringExtra("para_complaint_id"))
        // Changes the stored complaint before the detail screen loads it. The screen must
        // therefore show the new status and result, not the values from filing.
        synchronized(server.lock) { server.orders.complaints[id]!!.putAll(mapOf("Status" to 3, "ProcessResult" to "已向司機跟進")) }
        val d = launch(ComplaintDetailActivity::class.java, open)
        // llContainer turns visible only after the detail arrives, so waiting on it ensures the
        // fields below are filled.
        settleUntil(after = 300) { d.findViewById<View>(R.id.llContainer).visibility == View.VISIBLE }
        assertEquals("尖沙咀", d.findViewById<TextView>(R.id.tvStartPoint).text.toString())
        assertEquals("中環", d.findViewById<TextView>(R.id.tvEndPoint).text.toString())
        assertEquals(app.getString(R.string.complaint_status_3), d.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("已向司機跟進", d.findViewById<TextView>(R.id.tvResult).text.toString())
        // The order was sent with no middle point, so that container stays hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.llMiddlePointContainer).visibility)
        assertEquals(plate, d.findViewById<TextView>(R.id.tvPlate).text.toString())
        d.findViewById<View>(R.id.rl_address_container).performClick()
        val trip = nextStarted()!!
        assertEquals(EndTripActivity::class.java.name, trip.component!!.className)
        assertEquals(tradeNo, trip.getStringExtra("para_order_detail"))
    }

    @Test
    fun recordsLoadMoreOnlyWhileFewerThanCount() {
        loggedIn()
        val empty = launch(ComplaintRecordActivity::class.java)
        // Before any complaint exists, the record list shows its empty view.
        settleUntil(after = 300) { empty.findViewById<View>(R.id.llEmptyData).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.llEmptyData).visibility)
        val tradeNo = order()
        repeat(3) { complain(tradeNo, "投訴$it") }
        val a = launch(ComplaintRecordActivity::class.java)
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        settleUntil(after = 300) { a.complaints.size == 3 }
        // The default page size holds all three records, so load-more stays off because the listed
        // count already equals the server's count.
        assertFalse(loadMoreOn(refresh))                 // 3 of 3 on one page
        // With a page size of 2, the first page holds 2 of 3 records and must switch load-more on.
        // The next page brings the third record and switches it off again.
        a.pageSize = 2
        refresh.autoRefresh()
        settleUntil(after = 300) { a.complaints.size == 2 }
        assertEquals(2, list(a).childCount)
        assertTrue(loadMoreOn(refresh))                  // 2 of 3
        refresh.autoLoadMore()
        settleUntil(after = 300) { a.complaints.size == 3 }
        // Records come newest first, so the last complaint filed heads the list.
        assertEquals(listOf("投訴2", "投訴1", "投訴0"), a.complaints.map { it.comment })
        assertFalse(loadMoreOn(refresh))                 // 3 of 3
    }

    @Test
    fun complaintScreensWithoutTheirExtraCloseAfterTheDialog() {
        loggedIn()
        // Launched without its extra, each screen shows the get_para_fail dialog and finishes when
        // its confirm is tapped.
        for (cls in listOf(ComplaintActivity::class.java, ComplaintDetailActivity::class.java)) {
            val a = launch(cls)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(R.string.get_para_fail), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
            dialog.findViewById<View>(R.id.tvConfirm).performClick()
            assertTrue(a.isFinishing)
        }
    }
}
