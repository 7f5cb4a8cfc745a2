/*
 * Exercises MainActivity, the home map screen, as a logged-in member against the test server. The
 * tests cover the pickup point following the map centre, the service-area box, reverse-geocode
 * parsing, polled nearby taxis, the location button, booking and end-point selection, the
 * in-progress order banner, the drawer, token upload and logout on a stale token. Each test builds
 * its preconditions in order: a member through loggedIn, base info through the launcher when
 * remarks or settings matter, then the device fix and the screen through home. Choreographer
 * frames are paused, so animations advance only as settle moves device time and frames draws the
 * window.
 */
package com.symetro.passenger.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.map.nearby.LocationNameTask
import app.util.SharedPrefs
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.complaint.ComplaintRecordActivity
import com.symetro.passenger.ui.home.SelectAddressActivity
import com.symetro.passenger.ui.login.LoginActivity
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.symetro.passenger.ui.order.OrderListActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import com.symetro.passenger.ui.profile.PersonalActivity
import com.symetro.passenger.ui.setting.SettingActivity
import com.symetro.passenger.ui.sysmessage.SysMessageActivity
import com.symetro.passenger.ui.version.VersionActivity
import com.symetro.passenger.view.CorrugationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import standin.server.Req
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeTest : AppTest() {
    /**
     * The view type is inferred at the call site, so a wrong type fails only where the view is
     * used.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * Serves as the first GPS fix and as a point inside the service area.
     */
    private val central = LatLng(22.2819, 114.1581)

    /** Animation frames follow device time instead of running it forward to their end. */
    @Before
    fun frameByFrame() = ShadowChoreographer.setPaused(true)

    /** The device's part: location granted, a last fix, then the home screen of a logged-in member. */
    private fun home(intent: Intent? = null): MainActivity {
        // The permission and the fix are set before launch, so the screen has a location as it
        // starts; settle(3000) then lets its startup requests finish.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(central)
        return launch(MainActivity::class.java, intent).also { settle(3000) }
    }

    /** The display's part: draws the screen's frames, which run scroll animations such as the drawer's. */
    private fun Activity.frames(millis: Long) {
        // The bitmap's size does not matter; only the draw pass is needed.
        val canvas = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // One 100 ms step and one drawn frame per 100 ms: 800 gives eight frames, and anything
        // under 100 draws nothing.
        repeat((millis / 100).toInt()) { settle(100); window.decorView.draw(canvas) }
    }

    private fun fix(at: LatLng) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is set on the GPS provider only.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude })
    }

    private val MainActivity.map: GoogleMap
        get() {
            var map: GoogleMap? = null
            (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            // The looper is idled so that a posted callback runs before map is read; map!! fails
            // if the callback never ran.
            shadowOf(mainLooper).idle()
            return map!!
        }

    private fun MainActivity.moveTo(at: LatLng, millis: Long = 1500) {
        // settle follows the gesture so that what the screen does for the new centre can finish
        // before the caller checks it.
        map.simulateGesture(at)
        settle(millis)
    }

    /** Base info (remarks, settings) as the launcher stores it. */
    private fun baseInfo() {
        // Runs the real launcher and waits until it starts its next activity; nextStarted() then
        // pops that intent so later checks in the test do not see it.
        launch(VersionActivity::class.java)
        settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        nextStarted()
    }

    /**
     * Each marker's tag is a map whose Marker entry is an array holding the driver id first; the
     * ids come back in the same order as map.markers.
     */
    private fun driverIds(map: GoogleMap) =
        map.markers.map { ((it.tag as Map<*, *>)["Marker"] as Array<*>)[0].toString() }

    private fun address(id: String, name: String, at: LatLng) =
        ClsAddress(id, "", name, "$name 地址", name, at.longitude, at.latitude, "")

    private fun newOrder(user: ClsUser): String {
        val req = Req(mapOf("StartLocation" to "中環站", "StartLongitude" to "114.1581", "StartLatitude" to "22.2819",
            "EndLocation" to "金鐘站", "EndLongitude" to "114.1652", "EndLatitude" to "22.2793"))
        // The order is created for this member while the server's lock is held, so it cannot
        // interleave with the server handling the app's own requests.
        val tradeNo = synchronized(server.lock) {
            req.member = server.members.byId[user.passengerID]
            (server.orders.send(req) as Map<*, *>)["TradeNO"].toString()
        }
        // Status 21 makes the order count as in progress on the banner, whose list intent asks for
        // statuses 21 and 3.
        server.status(tradeNo, 21)
        return tradeNo
    }

    @Test
    fun pickupPointFollowsTheMapInsideTheServiceArea() {
        loggedIn()
        val a = home()
        assertEquals(app.getString(R.string.formatter_start, "中西區中環站"), a.v<TextView>(R.id.tvStartPoint).text.toString())
        assertEquals(22.2819, a.startAddress!!.latitude, 0.0)
        // the pin has bounced and the ripple has spread under it
        val ripple = a.v<CorrugationView>(R.id.cvRipple)
        // The ripple's animator exists and device time has already grown its radius.
        assertTrue(ripple.animator != null && ripple.radius > 0)

        a.moveTo(LatLng(22.2974, 114.1722))
        assertEquals("油尖旺區尖沙咀站", a.startAddress!!.issuerLocation)
        assertEquals(a.startAddress!!.issuerLocation, a.v<TextView>(R.id.tvMessage).text.toString())

        // Latitude 22.0 lies south of the box, so the pickup is cleared and the out-of-range text
        // takes its place.
        a.moveTo(LatLng(22.0, 114.1))
        assertNull(a.startAddress)
        assertEquals(app.getString(R.string.not_in_service_range), a.v<TextView>(R.id.tvStartPoint).text.toString())
    }

    @Test
    fun serviceAreaIsTheOpenHongKongBox() {
        // Built but not created, so the check runs with no layout, map or location.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        assertTrue(a.isInServiceArea(central))
        // The first four points lie exactly on the box's edges and must still be outside, so the
        // bounds are exclusive; the last four lie well beyond them.
        for (outside in listOf(LatLng(22.191346, 114.0), LatLng(22.570505, 114.0), LatLng(22.3, 113.834454),
                LatLng(22.3, 114.401694), LatLng(22.1, 114.0), LatLng(22.6, 114.0), LatLng(22.3, 113.8), LatLng(22.3, 114.5))) {
            assertFalse(outside.toString(), a.isInServiceArea(outside))
        }
    }

    @Test
    fun geocodeNameJoinsComponentsFromLastToFirst() {
        // The activity is only constructed and the task never runs; its private parseAddress is
        // called by reflection on hand-built JSON.
        val task = LocationNameTask(Robolectric.buildActivity(MainActivity::class.java).get(), 22.3, 114.1)
        val parse = LocationNameTask::class.java.getDeclaredMethod("parseAddress", String::class.java).apply { isAccessible = true }
        // Builds a one-result reply whose components are the given pairs, with comma-separated
        // types, followed by a country entry.
        fun json(status: String, country: String, vararg parts: Pair<String, String>) = """{"status":"$status","results":[{
            "formatted_address":"F","place_id":"P","geometry":{"location":{"lat":22.1,"lng":114.2}},
            "address_components":[${(parts.toList() + ("country,political" to country)).joinToString(",") { (types, name) ->
                """{"short_name":"$name","types":[${types.split(',').joinToString(",") { "\"$it\"" }}]}""" }}]}]}"""
        val full = json("OK", "hk", "street_number" to "8", "route" to "金融街", "locality,political" to "香港",
            "neighborhood,political" to "中環")
        val address = parse.invoke(task, full) as ClsAddress
        // Neighborhood then route (中環, then 金融街) form the location and the issuer location, while
        // the locality and the street number are dropped; the id and the detail come from place_id
        // and formatted_address.
        assertEquals(listOf("P", "中環金融街", "F", "中環金融街"), listOf(address.id, address.location, address.locationDtl, address.issuerLocation))
        assertEquals(listOf(22.1, 114.2), listOf(address.latitude, address.longitude))
        // A country other than HK gives null; the lowercase hk above was accepted, so the
        // comparison ignores case.
        assertNull(parse.invoke(task, json("OK", "MO", "route" to "新馬路")))
        // A street number alone gives null, and so does any status other than OK.
        assertNull(parse.invoke(task, json("OK", "HK", "street_number" to "8")))
        assertNull(parse.invoke(task, json("ZERO_RESULTS", "HK", "route" to "金融街")))
    }

    @Test
    fun nearbyTaxisArePolledAndFollowedByDriverId() {
        loggedIn()
        val a = home()
        val map = a.map
        val first = map.markers.associateBy { driverIds(map)[map.markers.indexOf(it)] }
        assertTrue(first.keys.containsAll(listOf("D001", "D002", "D007")))
        // The icon follows the area of the map centre: red around Central, blue at Tung Chung,
        // green at Sha Tin.
        assertTrue(map.markers.all { it.icon!!.resourceId == R.drawable.map_red_car })
        val at = first.mapValues { it.value.position }

        settle(7000)  // the next poll moves the same markers
        val again = map.markers.associateBy { driverIds(map)[map.markers.indexOf(it)] }
        // No driver id appears on two markers.
        assertEquals(again.size, driverIds(map).toSet().size)
        // assertSame: a driver that is still nearby keeps the same marker object, which is moved
        // rather than replaced.
        again.keys.intersect(first.keys).forEach { assertSame(first[it], again[it]) }
        assertTrue(again.keys.intersect(first.keys).any { again[it]!!.position != at[it] })

        a.moveTo(LatLng(22.289, 113.941), 2500)  // Tung Chung: the island's cars go, blue ones come
        // After the move, every earlier marker is gone from the map's marker list.
        assertTrue(first.values.none { it in map.markers })
        assertTrue("D023" in driverIds(map))
        assertTrue(map.markers.all { it.icon!!.resourceId == R.drawable.map_blue_car })

        a.moveTo(LatLng(22.382, 114.188), 2500)  // Sha Tin
        assertEquals(listOf(R.drawable.map_green_car), map.markers.map { it.icon!!.resourceId }.distinct())
    }

    @Test
    fun locationButtonCentresOnMyLastFix() {
        loggedIn()
        val a = home()
        // The new fix is set after launch, so the button must read the last known location when it
        // is clicked.
        fix(LatLng(22.3193, 114.1694))
        a.v<View>(R.id.ivLocation).performClick()
        settle()
        assertEquals(LatLng(22.3193, 114.1694), a.map.cameraPosition.target)
        // The button also sets zoom 16.
        assertEquals(16f, a.map.cameraPosition.zoom)
        assertEquals("油尖旺區旺角站", a.startAddress!!.issuerLocation)
    }

    @Test
    fun appointmentNeedsStartAndTimeThenOpensTheOrder() {
        loggedIn()
        baseInfo()
        val a = home()
        // Moving outside the box clears the pickup, so choosing an end point is refused with a
        // prompt for a start point.
        a.moveTo(LatLng(22.0, 114.1))
        a.v<TextView>(R.id.tvEndPoint).performClick()
        assertEquals(app.getString(R.string.pls_start_point), lastToast())
        a.moveTo(central)

        // Appointment mode shows the time field, and an end point is refused until a time has been
        // picked.
        a.v<TextView>(R.id.tvAppointment).performClick()
        assertEquals(View.VISIBLE, a.v<TextView>(R.id.tvAppointmentTime).visibility)
        a.v<TextView>(R.id.tvEndPoint).performClick()
        assertEquals(app.getString(R.string.pls_select_appointment_time), lastToast())
        a.v<TextView>(R.id.tvAppointmentTime).performClick()
        // Confirms the picker's default choice; settle lets the dialog close and the time be
        // written.
        a.v<TextView>(R.id.tv_ok).performClick()
        settle(300)
        val picked = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(a.appointmentTime!!)!!
        // The field ends with the HH:mm part of appointmentTime, whose format is yyyy-MM-dd HH:mm.
        assertTrue(a.v<TextView>(R.id.tvAppointmentTime).text.endsWith(a.appointmentTime!!.takeLast(5)))
        assertTrue(picked.time > Date().time + 10 * 60_000)  // BookMinTime 10 from the base info

        a.v<TextView>(R.id.tvEndPoint).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(SelectAddressActivity::class.java.name, pick.intent.component!!.className)
        // Type 4 marks an end-point pick and type 3 a start-point pick; the result carries the
        // same type back.
        assertEquals(4, pick.intent.getIntExtra("para_issue_address_type", 0))
        val end = address("hk-003", "金鐘站", LatLng(22.2793, 114.1652))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("para_issue_address", end as Parcelable).putExtra("para_issue_address_type", 4))
        val confirm = nextStarted()!!
        assertEquals(OrderConfirmActivity::class.java.name, confirm.component!!.className)
        // An appointment gives orderType 2, and reserveTime is appointmentTime unchanged.
        val order = confirm.getParcelableExtra<ClsOrder>("para_order")!!
        assertEquals(listOf<Any?>(2, "中西區中環站", "金鐘站", a.appointmentTime),
            listOf(order.orderType, order.startPoint!!.issuerLocation, order.endPoint!!.issuerLocation, order.reserveTime))
    }

    @Test
    fun startFromThePickerMovesTheMapAndTheSameEndIsRefused() {
        loggedIn()
        val a = home()
        a.v<TextView>(R.id.tvStartPoint).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(3, pick.intent.getIntExtra("para_issue_address_type", 0))
        // The picker is given the current pickup address.
        assertEquals(a.startAddress, pick.intent.getParcelableExtra<ClsAddress>("para_issue_address"))
        val start = address("hk-016", "尖沙咀站", LatLng(22.2974, 114.1722))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("para_issue_address", start as Parcelable).putExtra("para_issue_address_type", 3))
        settle()
        // A picked start recentres the map on it, and the start text shows the picked address's
        // own name.
        assertEquals(LatLng(22.2974, 114.1722), a.map.cameraPosition.target)
        assertEquals(start, a.startAddress)
        assertEquals(app.getString(R.string.formatter_start, "尖沙咀站"), a.v<TextView>(R.id.tvStartPoint).text.toString())

        a.v<TextView>(R.id.tvEndPoint).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("para_issue_address", start as Parcelable).putExtra("para_issue_address_type", 4))
        // An end equal to the start is refused with a toast.
        assertEquals(app.getString(R.string.start_not_same_end), lastToast())
        // nextStarted may be null or another activity; only a start of OrderConfirmActivity fails
        // the check.
        assertNull(nextStarted()?.takeIf { it.component!!.className == OrderConfirmActivity::class.java.name })
    }

    @Test
    fun ordersInProgressBannerOpensTheOrderOrTheList() {
        val user = loggedIn()
        // The order exists before home is launched, so the banner shows it on the first load.
        val tradeNo = newOrder(user)
        val a = home()
        assertEquals(View.VISIBLE, a.v<View>(R.id.llOrderCount).visibility)
        assertEquals(app.getString(R.string.order_count, 1), a.v<TextView>(R.id.tvOrderCount).text.toString())
        a.v<View>(R.id.llOrderCount).performClick()
        val wait = nextStarted()!!
        assertEquals(WaitDriverActivity::class.java.name, wait.component!!.className)
        // With one order in progress the banner opens that order directly, passing its TradeNO.
        assertEquals(tradeNo, wait.getStringExtra("para_order_detail"))

        newOrder(user)  // the order socket's status push refreshes the banner
        settle()
        assertEquals(app.getString(R.string.order_count, 2), a.v<TextView>(R.id.tvOrderCount).text.toString())
        a.v<View>(R.id.llOrderCount).performClick()
        val list = nextStarted()!!
        assertEquals(OrderListActivity::class.java.name, list.component!!.className)
        // With more than one, the banner opens the order list filtered to statuses 21 and 3.
        assertEquals("21,3", list.getStringExtra("para_order_status"))
    }

    @Test
    fun drawerShowsTheProfileAndOpensItsItems() {
        loggedIn()
        baseInfo()
        // CALL_PHONE is granted so that the two call items below can start ACTION_CALL intents.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = home()
        assertEquals("Tester", a.v<TextView>(R.id.tvName).text.toString())
        a.v<View>(R.id.ivMenu).performClick()
        // The drawer opens by animation, so frames must be drawn before it becomes visible.
        a.frames(800)
        assertTrue(a.v<DrawerLayout>(R.id.dlDrawerMenu).isDrawerVisible(a.v<View>(R.id.nvMenu)))
        // Back closes the open drawer, with no exit prompt.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        a.frames(800)
        assertFalse(a.v<DrawerLayout>(R.id.dlDrawerMenu).isDrawerVisible(a.v<View>(R.id.nvMenu)))
        assertNull(lastToast())
        a.v<View>(R.id.ivMenu).performClick()
        a.frames(800)
        val items = mapOf(a.v<View>(R.id.llUserName) to PersonalActivity::class.java, a.v<TextView>(R.id.tvOrders) to OrderListActivity::class.java,
            a.v<TextView>(R.id.tvNews) to SysMessageActivity::class.java, a.v<TextView>(R.id.tvReports) to ComplaintRecordActivity::class.java,
            a.v<TextView>(R.id.tvSetting) to SettingActivity::class.java)
        // Each item starts its screen; the check after the loop shows that the clicks also close
        // the drawer.
        for ((view, screen) in items) {
            view.performClick()
            assertEquals(screen.name, nextStarted()!!.component!!.className)
        }
        a.frames(800)
        assertFalse(a.v<DrawerLayout>(R.id.dlDrawerMenu).isDrawerVisible(a.v<View>(R.id.nvMenu)))
        for (line in listOf(a.v<TextView>(R.id.tvCall), a.v<TextView>(R.id.tvHotLine))) {
            line.performClick()
            val call = nextStarted()!!
            assertEquals(Intent.ACTION_CALL, call.action)
            // Each call item dials a number made only of digits, spaces and plus signs.
            assertTrue(call.data.toString().matches(Regex("tel:[0-9 +]+")))
        }
    }

    @Test
    fun deviceTokenBroadcastUploadsTheToken() {
        val user = loggedIn()
        home()
        // The token arrives by local broadcast with this action and extra, and the screen uploads
        // it for the logged-in member.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("com.symetro.passenger.upload_token").putExtra("para_device_token", "device-token-1"))
        settle()
        // The server stores the uploaded token on the member record.
        assertEquals("device-token-1", server.members.byId[user.passengerID]!!.deviceToken)
    }

    @Test
    fun staleTokenLogsOutToLogin() {
        val user = loggedIn()
        // A stale access token is stored before launch, so the screen's request made with it is
        // rejected.
        SharedPrefs("KT_Keeper_User").put(user.apply { accessToken = "stale" })
        home()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.token_invalid), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        // The stored user is already cleared while the dialog is still showing.
        assertNull(SharedPrefs("KT_Keeper_User").get<ClsUser?>(null))
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login intent clears the task, so back cannot return to the home screen.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun updateCheckWithoutPlayStoreGoesOn() {
        loggedIn()
        // The check extra asks for the update check; without the Play Store the screen must
        // neither finish nor stop the pickup from resolving.
        val a = home(Intent(app, MainActivity::class.java).putExtra("check", 1))
        assertFalse(a.isFinishing)
        assertEquals("中西區中環站", a.startAddress!!.issuerLocation)
    }
}
