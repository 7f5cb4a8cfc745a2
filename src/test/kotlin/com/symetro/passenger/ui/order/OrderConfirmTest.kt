/*
 * Tests the order confirmation screen against the local server, and against a throwaway HTTP
 * server on the same port where replies must be scripted. open builds a ClsOrder from fixed
 * station points and launches the screen. It then settles until the estimate leaves its
 * calculating text or a dialog appears. rerouted, send and pick wrap taps with the wait each one
 * needs. pick feeds every option row a result the way its selection screen would, so the restored
 * preferences, row texts, markers, route, fare estimate and sent order fields can all be checked.
 * Failure handling is covered by swapping the server for a scripted one inside a block and
 * starting a fresh server on the same ports afterwards.
 */
package com.symetro.passenger.ui.order

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Parcelable
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.db.AddressDao
import app.popup.CustomDialog
import app.util.SharedPrefs
import com.contrarywind.view.WheelView
import com.fasterxml.jackson.databind.ObjectMapper
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsRemark
import com.symetro.passenger.ui.login.LoginActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.StandIn
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OrderConfirmTest : AppTest() {
    /**
     * tst and central are the start and end of every opened order; admiralty is the only point the
     * screen accepts as a via point.
     */
    private val tst = ClsAddress("hk-101", "", "尖沙咀站", "彌敦道", "尖沙咀站", 114.1722, 22.2975, "")
    private val central = ClsAddress("hk-001", "", "中環站", "中環德輔道中", "中環站", 114.1581, 22.2819, "")
    private val admiralty = ClsAddress("hk-003", "", "金鐘站", "金鐘道", "金鐘站", 114.1652, 22.2793, "")
    /**
     * Only id, value and text vary; the other fields are the same fixed values for every remark
     * used here.
     */
    private fun remark(id: String, value: String, text: String = "") = ClsRemark(id, value, text, "", 0, "", false, true)

    /** The screen as MainActivity opens it once the end point is picked. */
    private fun open(type: Int = 1, reserve: String = "", remarks: List<ClsRemark> = listOf()): OrderConfirmActivity {
        val order = ClsOrder().apply { orderType = type; startPoint = tst; endPoint = central; reserveTime = reserve; this.remarks = ArrayList(remarks) }
        val a = launch(OrderConfirmActivity::class.java, Intent(app, OrderConfirmActivity::class.java).putExtra("para_order", order as Parcelable))
        // Settling stops on either outcome, so open returns both for a priced route and for a
        // screen showing an error dialog.
        settleUntil { a.text(R.id.tvEstimatePrice) != "正在計算路線…" || dialogShown() }
        return a
    }

    /** Runs [change] and settles until the estimate (redrawn with the route) changes. */
    private fun OrderConfirmActivity.rerouted(change: () -> Unit) {
        // The estimate is read before change so the wait can end on a different text; a change
        // that leaves the estimate text the same gives this wait nothing to stop on.
        val before = text(R.id.tvEstimatePrice)
        change()
        settleUntil { text(R.id.tvEstimatePrice) != before }
    }

    /** Taps confirm and settles until the send has an outcome. */
    private fun OrderConfirmActivity.send() {
        tap(R.id.btnConfirm)
        // A send ends either in an error dialog or in the screen finishing after success, so
        // either one ends the wait.
        settleUntil { dialogShown() || isFinishing }
    }

    /**
     * Views are looked up from the window's decor view, where the time picker's wheels are also
     * found.
     */
    private fun OrderConfirmActivity.tap(id: Int) = window.decorView.findViewById<View>(id).performClick()

    /** Taps a row and hands its selection screen's result back, as that screen would. */
    private fun OrderConfirmActivity.pick(row: Int, data: Intent): String {
        tap(row)
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
        // Returns the simple class name of the screen the row started, so a caller can check which
        // selection screen a row opens.
        return started.intent.component!!.shortClassName.substringAfterLast('.')
    }

    private fun OrderConfirmActivity.via(point: ClsAddress) =
        pick(R.id.tvMiddlePoint, Intent().putExtra("para_issue_address", point as Parcelable).putExtra("para_issue_address_type", 5))

    private fun OrderConfirmActivity.chooseOptions() {
        // Each pick hands back the values a selection screen would return. Later checks show the
        // row texts and saved preferences the screen makes of them; for example, price type 6 with
        // amount 10 reads 八五折  加10元.
        pick(R.id.tvCarColor, Intent().putExtra("para_select_car_color", 3))
        pick(R.id.tvCarType, Intent().putExtra("para_select_car_types", arrayListOf(2, 3)))
        pick(R.id.tvCarPrice, Intent().putExtra("para_select_price_types", 6).putExtra("para_select_price_additional_amount", 10))
        pick(R.id.tvTunnel, Intent().putExtra("para_select_tunnel", 2))
        pick(R.id.tvOtherRequest, Intent().putParcelableArrayListExtra("para_select_other_request", arrayListOf(remark("1003", "大件行李"), remark("1001", "攜帶寵物"))))
        pick(R.id.tvRemark, Intent().putExtra("para_select_other_remark", "abc"))
        pick(R.id.tvPayment, Intent().putExtra("para_select_payment", remark("1402", "八達通") as Parcelable))
        pick(R.id.tvDistanceRange, Intent().putExtra("para_select_range", remark("1502", "3000", "3公里內") as Parcelable))
    }

    /**
     * Picks the newest showing CustomDialog, so after one is dismissed the next send's dialog is
     * the one read.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<CustomDialog>().last { it.isShowing }
    private fun dialogShown() = ShadowDialog.getShownDialogs().any { it is CustomDialog && it.isShowing }

    private fun picked(a: OrderConfirmActivity): String {
        val wheels = listOf(R.id.options1, R.id.options2, R.id.options3).map { a.window.decorView.findViewById<WheelView>(it) }
        // formatSelection turns the three wheel positions into the string the screen would set.
        // This gives the picker's current choice without tapping OK.
        return a.getTimePicker().formatSelection(wheels[0].currentItem, wheels[1].currentItem, wheels[2].currentItem)
    }

    /**
     * Formats the current time plus m minutes in the screen's date-time pattern.
     */
    private fun inMinutes(m: Int, pattern: String = "yyyy-MM-dd HH:mm") =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.MINUTE, m) }.time)

    /** Stops the stand-in and answers every call on its port with [answer](path); the stand-in restarts afterwards. */
    private fun scriptedBackend(answer: (String) -> Map<String, Any?>, block: () -> Unit) {
        // Binding the scripted server to the same port means the app's configured address reaches
        // the handler unchanged; the old server is stopped first so the port is free.
        val port = server.httpPort
        server.stop()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex ->
            ex.requestBody.readBytes()
            // The script receives the request path, so it can reply per endpoint; the returned map
            // is written as JSON with status 200 and its exact byte length.
            val body = ObjectMapper().writeValueAsBytes(answer(ex.requestURI.path))
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        // The finally stops the scripted server and assigns a newly started server on the same
        // ports. Later code then has a running server even when block throws.
        try { block() } finally { http.stop(0); server = StandIn.start(port, port + 1) }
    }

    /**
     * Builds the reply envelope the app reads from every call: Status, ErrorCode, ErrorMsg and the
     * JsonResult payload.
     */
    private fun reply(status: String, code: String = "", msg: String = "", result: Any? = mapOf<String, Any>()) =
        mapOf("Status" to status, "ErrorCode" to code, "ErrorMsg" to msg, "JsonResult" to result)

    @Test
    fun reviewSavesTheStartRestoresOptionsAndFitsTheRouteWithAFare() {
        loggedIn()
        // Options saved by an earlier order are put into SharedPrefs before opening, so the row
        // texts show what the screen restores from them.
        SharedPrefs("keeper_car_color").put(2)
        SharedPrefs("keeper_car_type").put(arrayListOf(2, 4))
        SharedPrefs("keeper_price_type").put(1)
        SharedPrefs("keeper_payment_type").put(remark("1402", "八達通"))
        SharedPrefs("keeper_range").put(remark("1502", "3000", "3公里內"))
        val a = open()
        // Opening the screen records the start point as the single recent address.
        assertEquals("hk-101", AddressDao(app).queryRecent(5).single().id)
        assertEquals(listOf("綠色的士", "五座位 珍寶 ", "九折", "八達通", "3公里內"),
            listOf(R.id.tvCarColor, R.id.tvCarType, R.id.tvCarPrice, R.id.tvPayment, R.id.tvDistanceRange).map { a.text(it) })
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvAppointTime).visibility)
        assertEquals("尖沙咀站 > 中環站", a.text(R.id.tvRoute))
        assertEquals("預估車費 $32.5 - $52.5，全程約2.9公里，6分鐘", a.text(R.id.tvEstimatePrice))
        val map = a.googleMap!!
        assertEquals(listOf("尖沙咀站", "中環站"), map.markers.map { it.title })
        assertEquals(1, map.polylines.size)
        // Fitted: centred on the route, padded above the bottom panel.
        assertEquals(22.2897, map.cameraPosition.target.latitude, 1e-4)
        assertEquals(114.16515, map.cameraPosition.target.longitude, 1e-4)
        // The bottom padding is the info panel's height plus 20, so the fitted route stays above
        // the panel.
        assertEquals(a.findViewById<View>(R.id.rlConfirmOrdeInfo).height + 20, map.padding.bottom)
    }

    @Test
    fun optionsAndAViaPointChangeTheRowsMarkersAndRoute() {
        loggedIn()
        val a = open()
        val map = a.googleMap!!
        // A via point equal to the start point is refused with a toast, as is the end point next;
        // neither adds a marker or reroutes.
        assertEquals("SelectAddressActivity", a.via(tst))
        assertEquals("途經點不可與上車地點相同", lastToast())
        a.via(central)
        assertEquals("途經點不可與目的地相同", lastToast())
        a.rerouted { a.via(admiralty) }
        assertEquals(listOf("尖沙咀站", "中環站", "金鐘站"), map.markers.map { it.title })
        assertEquals("金鐘站", a.text(R.id.tvMiddlePoint))
        assertEquals("預估車費 $41.0 - $61.0，全程約3.8公里，8分鐘", a.text(R.id.tvEstimatePrice))
        // Closing the via point removes its marker, hides the close button and restores the
        // two-point route and estimate.
        a.rerouted { a.tap(R.id.ibClosePoint) }
        assertEquals(listOf("尖沙咀站", "中環站"), map.markers.map { it.title })
        assertEquals(1, map.polylines.size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ibClosePoint).visibility)
        assertTrue(a.text(R.id.tvEstimatePrice).startsWith("預估車費 $32.5"))

        a.chooseOptions()
        assertEquals(listOf("藍色的士", "五座位 混能 ", "八五折  加10元", "西隧", "大件行李,  攜帶寵物", "abc", "八達通", "3公里內"),
            listOf(R.id.tvCarColor, R.id.tvCarType, R.id.tvCarPrice, R.id.tvTunnel, R.id.tvOtherRequest, R.id.tvRemark,
                R.id.tvPayment, R.id.tvDistanceRange).map { a.text(it) })
        // Colour, car types and price type are written back to SharedPrefs, which is what the
        // first test's opened screen restores.
        assertEquals(listOf<Any?>(3, arrayListOf(2, 3), 6), listOf(SharedPrefs("keeper_car_color").get(0),
            SharedPrefs("keeper_car_type").get(ArrayList<Int>()), SharedPrefs("keeper_price_type").get(0)))

        a.tap(R.id.llMore)
        settle(500)
        // The first tap collapses the panel to height 0, so it starts open; each 500 ms settle
        // lets the height change finish.
        assertEquals(0, a.findViewById<View>(R.id.llMoreContainer).layoutParams.height)
        assertEquals("更多要求", a.text(R.id.tvMore))
        a.tap(R.id.llMore)
        settle(500)
        assertTrue(a.findViewById<View>(R.id.llMoreContainer).layoutParams.height > 0)
        assertEquals("收起", a.text(R.id.tvMore))
    }

    @Test
    fun appointmentTimeIsChangedWithThePicker() {
        loggedIn()
        // Type 2 is an appointment, and only then is the time row shown, unlike the hidden row of
        // the type 1 order in the first test.
        val a = open(2, "2030-01-01 10:00")
        assertEquals("2030-01-01 10:00", a.text(R.id.tvAppointTime))
        a.tap(R.id.tvAppointTime)
        settle(300)
        val wheels = listOf(R.id.options1, R.id.options2, R.id.options3).map { a.window.decorView.findViewById<WheelView>(it) }
        assertTrue(wheels[0].isShown)
        // Day position 1, hour position 9 and minute position 5 read back as dateList[1] plus
        // 09:05, so the hour and minute wheels' positions are their values.
        wheels[0].currentItem = 1; wheels[1].currentItem = 9; wheels[2].currentItem = 5
        a.tap(R.id.tv_ok)
        settle(300)
        assertEquals(a.getTimePicker().dateList[1] + " 09:05", a.reserveTime)
        assertTrue(a.text(R.id.tvAppointTime).endsWith("09:05"))
        assertTrue(!wheels[0].isShown)
        a.tap(R.id.ivLeftBack)
        assertTrue(a.isFinishing)
    }

    @Test
    fun pickerKeepsTheEarliestBookableTime() {
        loggedIn()
        val a = open(2, "2000-01-01 00:00")
        // A time before now + BookMinTime (10) + 1 is replaced by that earliest time.
        val before = inMinutes(11)
        a.tap(R.id.tvAppointTime)
        settle(300)
        // Two readings of now plus 11 minutes are accepted because the minute can change between
        // them.
        assertTrue(picked(a) in setOf(before, inMinutes(11)))
        // Scrolling today's wheels to 00:00 pushes them forward to the earliest time.
        val hours = a.window.decorView.findViewById<WheelView>(R.id.options2)
        a.window.decorView.findViewById<WheelView>(R.id.options1).currentItem = 0
        a.window.decorView.findViewById<WheelView>(R.id.options3).currentItem = 0
        val earliest = inMinutes(11, "HH:mm")
        hours.currentItem = 0
        // The private listener field of NumberPicker is read by reflection and called directly
        // with old value 1 and new value 0. This runs the screen's value-change handling as if the
        // hour wheel had scrolled.
        val listener = NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }
        (listener.get(hours) as NumberPicker.OnValueChangeListener).onValueChange(hours, 1, 0)
        assertTrue(picked(a) in setOf(a.getTimePicker().dateList[0] + " " + earliest, a.getTimePicker().dateList[0] + " " + inMinutes(11, "HH:mm")))
    }

    @Test
    fun sendingTheOrderDeliversEveryFieldAndOpensWaitDriver() {
        val user = loggedIn()
        val a = open()
        a.rerouted { a.via(admiralty) }
        a.chooseOptions()
        val cleared = ArrayList<String>()
        // A local broadcast receiver records the clear action the screen sends on a successful
        // send, so the check below proves it was sent exactly once.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { cleared += i!!.action!! }
        }, IntentFilter("com.symetro.passenger.clear.send.order.info"))
        a.send()
        // The passenger's newest order on the server is the one just sent.
        val sent = server.listOrders().last { it["PassengerID"] == user.passengerID }
        fun point(k: String) = (sent[k] as Map<*, *>).let { listOf(it["Location"], it["LocationDtl"], it["Longitude"], it["Latitude"]) }
        assertEquals(listOf("尖沙咀站", "彌敦道", 114.1722, 22.2975), point("StartPoint"))
        assertEquals(listOf("金鐘站", "金鐘道", 114.1652, 22.2793), point("MidPoint"))
        assertEquals(listOf("中環站", "中環德輔道中", 114.1581, 22.2819), point("EndPoint"))
        // The expected values include: colour 3 as TaxiType, car types joined as "2,3", and price
        // spec 6 with surcharge 10. The request tags are joined by a comma and two spaces, the
        // payment is sent as its text, and the range is the remark's value 3000. ReserveTime is
        // empty for an immediate order.
        assertEquals(listOf(1, 3, 2, "2,3", 6, 10, "大件行李,  攜帶寵物", "abc", "八達通", 3000, ""),
            listOf("OrderType", "TaxiType", "Tunnel", "CarType", "PriceSpec", "Surcharges", "RemarkTag", "Remark",
                "RemarkPayMethod", "OrderRange", "ReserveTime").map { sent[it] })
        // The remarks come back ordered by DicID even though 1003 was picked before 1001.
        assertEquals(listOf("1001", "1003"), (sent["remarks"] as List<*>).map { (it as Map<*, *>)["DicID"] })
        val next = nextStarted()!!
        assertEquals(WaitDriverActivity::class.java.name, next.component!!.className)
        assertEquals(sent["TradeNO"], next.getStringExtra("para_order_detail"))
        assertEquals(listOf("com.symetro.passenger.clear.send.order.info"), cleared)
        assertTrue(a.isFinishing)
    }

    @Test
    fun sendOrderFailuresAreMappedToMessages() {
        // answer is read by the script at every call, so each case swaps only the SendOrder reply
        // while every other path gets a plain Status 0 reply.
        var answer = reply("0")
        val calls = ArrayList<String>()
        scriptedBackend({ path -> calls += path; if (path.endsWith("SendOrder")) answer else reply("0") }) {
            val a = open()
            val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // With the default network inactive, the screen shows the network dialog and never
            // calls SendOrder, as the recorded paths show.
            cm.setDefaultNetworkActive(false)
            a.send()
            assertEquals("網絡不可用，請檢查網絡設定", dialog().message)
            dialog().findViewById<View>(R.id.tvConfirm).performClick()
            assertTrue(calls.none { it.endsWith("SendOrder") })
            cm.setDefaultNetworkActive(true)
            // With Status 0, each ErrorCode maps to a start-point, end-point, via-point or
            // appointment-time message, and the other codes listed fall back to the general
            // failure text.
            val cases = listOf("5" to "上車地點無效", "10" to "上車地點無效", "11" to "目的地無效", "16" to "目的地無效",
                "29" to "途經點無效", "34" to "途經點無效", "41" to "預約時間無效",
                "4" to "叫車失敗", "17" to "叫車失敗", "28" to "叫車失敗", "35" to "叫車失敗", "40" to "叫車失敗")
            for ((code, text) in cases) {
                answer = reply("0", code)
                a.send()
                assertEquals(code, text, dialog().message)
                dialog().findViewById<View>(R.id.tvConfirm).performClick()
            }
            // With this status, the dialog shows ErrorMsg exactly as the server sent it.
            answer = reply("8888", "1", "伺服器維護中")
            a.send()
            assertEquals("伺服器維護中", dialog().message)
            dialog().findViewById<View>(R.id.tvConfirm).performClick()
            answer = reply("311")
            // This status ends in a logout dialog, and confirming it opens LoginActivity.
            a.send()
            assertEquals(listOf("登出", "帳戶已被鎖定，請聯絡客服"), dialog().let { listOf(it.title, it.message) })
            dialog().findViewById<View>(R.id.tvConfirm).performClick()
            assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
            // 42: the earliest time is named and confirming reopens the time picker.
            answer = reply("0", "42")
            a.send()
            assertEquals("預約時間須為10分鐘後", dialog().message)
            dialog().findViewById<View>(R.id.tvConfirm).performClick()
            assertTrue(a.window.decorView.findViewById<View>(R.id.options1).isShown)
        }
    }

    @Test
    fun fareRuleFollowsTheRouteDistance() {
        // Builds a route reply: Status 1 with JsonResult holding a JSON string in the Directions
        // shape of routes and legs. Each metres value becomes one leg lasting 600 s under one
        // fixed polyline, and the legs' distances are summed.
        fun directions(vararg metres: Int, status: String = "OK") = reply("1", result = ObjectMapper().writeValueAsString(mapOf(
            "status" to status, "routes" to listOf(mapOf("overview_polyline" to mapOf("points" to "k~agCggzwTxIxH"),
                "legs" to metres.map { mapOf("distance" to mapOf("text" to "", "value" to it), "duration" to mapOf("text" to "", "value" to 600)) })))))
        var answer = directions()
        scriptedBackend({ answer }) {
            // Worked from these cases: 1500 m stays at the 24.0 base. 3000 m is five whole 200 m
            // steps past 2000 m at 1.7 each, 24.0 + 8.5 = 32.5, and 3050 m starts a sixth step,
            // 34.2. The upper figure is 20 above the lower in every priced case. A route status
            // other than OK and a failed call both show the no-estimate text.
            val cases = listOf(
                Triple(directions(1500), false, "預估車費 $24.0 - $44.0，全程約1.5公里，10分鐘"),
                Triple(directions(3000), false, "預估車費 $32.5 - $52.5，"),       // whole 200 m steps
                Triple(directions(1000, 2050), false, "預估車費 $34.2 - $54.2，"), // legs summed; a started step counts
                Triple(directions(8411), false, "預估車費 $80.1 - $100.1，"),
                Triple(directions(10000), false, "預估車費 $88.0 - $108.0，"),     // past 6411.76 m: 1.2 per 200 m, no rounding
                Triple(directions(10000), true, "預估車費 $93.0 - $113.0，"),      // remark 1003 adds 5
                Triple(directions(3000, status = "ZERO_RESULTS"), false, "暫無預估車費 (取得路線失敗)"),
                Triple(reply("0"), false, "暫無預估車費 (取得路線失敗)"))
            for ((reply, luggage, text) in cases) {
                answer = reply
                // Each case opens a fresh screen, so the estimate is computed from that case's
                // reply alone.
                val a = open(remarks = if (luggage) listOf(remark("1003", "大件行李")) else listOf())
                assertTrue(a.text(R.id.tvEstimatePrice), a.text(R.id.tvEstimatePrice).startsWith(text))
            }
        }
    }

    @Test
    fun anInvalidTokenLogsOutToLogin() {
        val user = loggedIn()
        // The server rejects the altered token, so opening the screen shows the logout dialog and
        // clears the stored user before the user confirms.
        user.accessToken = "expired"
        SharedPrefs("KT_Keeper_User").put(user)
        open()
        assertEquals(listOf("登出", "登入已失效，請重新登入"), dialog().let { listOf(it.title, it.message) })
        assertTrue(app.getSharedPreferences("KT_Keeper_User", 0).all.isEmpty())
        dialog().findViewById<View>(R.id.tvConfirm).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
