/*
 * Follows one order, given by its trade number, while it waits for or is handled by a driver, and
 * shows its start, end and car on a map. onCreate wires the buttons and receivers, then loads the
 * order detail on the IO dispatcher. showOrder picks one of two bottom panels, sends the order on
 * to EndTripActivity when its status is 4 or 5, and starts car polling. showOrderOnMap needs both
 * the map and the order, so it is called both from the map-ready callback and from showOrder, and
 * whichever finishes last draws the markers. Both call buttons write driverPhone and then go
 * through callDriverWithPermission.
 */
package com.symetro.passenger.ui.order

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symetro.passenger.R.id as ViewIds
import app.db.RemarkDao
import app.network.ApiMethods
import app.network.getOrderCarLocation
import app.order.socket.OrderSocket
import app.popup.CustomDialog
import app.popup.OrderInfoPopup
import app.ui.base.BaseActivity
import app.order.confirm.WaitDriverCloseListener
import app.order.confirm.WaitDriverDismissListener
import app.order.confirm.cancelOrderCoroutine2
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.LoginRedirectAction
import app.util.NetworkHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsDriver
import com.symetro.passenger.entity.ClsOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaitDriverActivity : BaseActivity(){
    // region - 布局监听 -
    // 布局监听器
    private class LayoutChangeListener(private val mSorted: Int, private val mObject: Any) : View.OnLayoutChangeListener{
        /**
         * Mode 0 follows the driver panel and mode 1 the waiting panel. On each layout change, the
         * map's bottom padding becomes the panel height plus 20 raw pixels, so markers and camera
         * bounds stay above it. A 300 px panel gives 320.
         */
        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            when(mSorted){
                0->{
                    val wdActivity = mObject as WaitDriverActivity
                    val mParent = wdActivity.findViewById<RelativeLayout>(ViewIds.rlWaitDriver1)
                    val mHeight = mParent.height
                    // Before the map is ready, map is null and nothing happens.
                    wdActivity.map?.setPadding(wdActivity.mapPadding, wdActivity.mapPadding, wdActivity.mapPadding,(mHeight + 20))
                }
                1->{
                    val wdActivity = mObject as WaitDriverActivity
                    val mParent = wdActivity.findViewById<RelativeLayout>(ViewIds.rlWaitOrderReceiving)
                    val mHeight = mParent.height
                    wdActivity.map?.setPadding(wdActivity.mapPadding, wdActivity.mapPadding, wdActivity.mapPadding, (mHeight + 20))
                }
            }

        }
    }
    // endregion

    // region - 其他参数 -
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // endregion

    // region - 订单参数 -
    // 订单编号 (para_order_detail)
    var tradeNO: String = ""
    /**
     * Null until a detail load succeeds. The buttons and map drawing check it.
     */
    var order: ClsOrder? = null
    /**
     * Set in the getMapAsync callback. Code that runs before that skips map work.
     */
    var map: GoogleMap? = null
    // 拨打的号码: the service line or the driver
    var driverPhone: String = ""
    // 20 dp in pixels, rounded half up, like the confirm screen's map padding.
    val mapPadding: Int by lazy { (20 * resources.displayMetrics.density + 0.5f).toInt() }
    /**
     * Removed and rebuilt on each showOrderOnMap, so repeated reloads do not stack markers.
     */
    private val orderMarkers = ArrayList<Marker>()
    /**
     * Only one car marker exists at a time. Each successful fetch replaces it.
     */
    private var carMarker: Marker? = null
    // While a driver has the order, the car's location is fetched again every 10 s.
    private val carLocationTask = Runnable { loadCarLocation() }
    // endregion

    // A status push for this order reloads it; a resent order goes on under its new number.
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent compares as null and never matches, because tradeNO is non-null.
            if (intent?.getStringExtra("para_order") == tradeNO) {
                val newTradeNo = intent.getStringExtra("para_order_id_new") ?: ""
                // Switched before reloading, so the detail request and later broadcasts use the
                // new number.
                if (newTradeNo.isNotEmpty()) tradeNO = newTradeNo
                loadOrderDetail()
            }
        }
    }

    // The socket's cancel broadcast for this order (a due reservation declined, a failed resend)
    // cancels it as the cancel button does.
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.getStringExtra("para_order") == tradeNO) launch { cancelOrderCoroutine2() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wait_driver)
        // An empty number shows a dialog that finishes the screen. The return skips all wiring,
        // receivers and loading.
        tradeNO = intent?.getStringExtra("para_order_detail") ?: ""
        if (tradeNO.isEmpty()) {
            AlertHelper.showConfirmDialog(context, "", getString(R.string.get_para_fail), false, "", object : CustomDialog.ConfirmListener {
                override fun onConfirm() { finish() }
            }, "", null)
            return
        }

        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(WaitDriverCloseListener(this))
        findViewById<TextView>(ViewIds.tvCallService).setOnClickListener(ButtonClickListener(0, this))
        findViewById<TextView>(ViewIds.tvCallDriver).setOnClickListener(ButtonClickListener(1, this))
        findViewById<TextView>(ViewIds.tvOrderInfo).setOnClickListener(ButtonClickListener(2, this))
        findViewById<TextView>(ViewIds.tvReloading).setOnClickListener(ButtonClickListener(3, this))
        // Not yet accepted: cancel at once, without a reason.
        findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            if (NetworkHelper.isNetworkAvailable(context, true)) launch { cancelOrderCoroutine2() }
        }
        findViewById<RelativeLayout>(ViewIds.rlWaitDriver1).addOnLayoutChangeListener(LayoutChangeListener(0, this))
        findViewById<RelativeLayout>(ViewIds.rlWaitOrderReceiving).addOnLayoutChangeListener(LayoutChangeListener(1, this))

        (supportFragmentManager.findFragmentById(ViewIds.map) as SupportMapFragment).getMapAsync { googleMap ->
            map = googleMap
            // The map callback can arrive before or after the order detail. The showOrderOnMap
            // call covers the case where the order came first.
            googleMap.uiSettings.isMapToolbarEnabled = false
            showOrderOnMap()
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, IntentFilter("com.symetro.passenger.refreshorder"))
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver, IntentFilter("com.symetro.passenger.cancelorder"))
        // Hidden again in loadOrderDetail once the response comes back, whatever its status.
        findViewById<ProgressBar>(ViewIds.pbLoading).setVisibility(View.VISIBLE)
        loadOrderDetail()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelReceiver)
        // Drops any pending car fetch, so polling stops with the screen.
        mHandler.removeCallbacks(carLocationTask)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1001 comes from callDriverWithPermission, so the call goes ahead once permitted.
        if (requestCode == 1001) {
            // An empty result array, as with an interrupted request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialPhone()
            } else {
                Toast.makeText(KTApplication.getInstance(), R.string.Access_Call_Phone_Fail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 加载订单详情; a failed load shows the reload button.
    fun loadOrderDetail() {
        launch {
            // The request runs on the IO dispatcher, and the code after withContext runs back on
            // the coroutine's original dispatcher, where the views are updated.
            val r = withContext(Dispatchers.IO) {
                ApiMethods.getOrderDetail(tradeNO)
            }
            findViewById<ProgressBar>(ViewIds.pbLoading).setVisibility(View.GONE)
            // Status "1" is a success. Statuses "2", "309", "311" and "312" log the user out with
            // one of two messages. Any other status shows the reload button.
            when (r.status) {
                "1" -> {
                    order = JsonConverter.convertValue(r.jsonResult, ClsOrder::class.java)
                    showOrder()
                }
                "2", "309" -> showLogout(R.string.token_invalid)
                "311", "312" -> showLogout(R.string.account_lock)
                else -> findViewById<TextView>(ViewIds.tvReloading).setVisibility(View.VISIBLE)
            }
        }
    }

    // Status 1 waits for a driver; any other status shows the driver panel.
    private fun showOrder() {
        // A local copy, so the smart cast holds for the rest of the method.
        val ordr = order
        if (ordr == null) {
            findViewById<TextView>(ViewIds.tvReloading).setVisibility(View.VISIBLE)
            return
        }
        // A finished or cancelled order goes on to the trip-end screen, once (several pushes may
        // each have reloaded it).
        if (ordr.orderStatus == 4 || ordr.orderStatus == 5) {
            if (!isFinishing) startActivity(Intent(context, EndTripActivity::class.java).putExtra("para_order_detail", tradeNO))
            finish()
            return
        }
        // Only one of the two panels is visible. Their layout listeners resize the map padding to
        // match.
        if (ordr.orderStatus == 1) {
            findViewById<RelativeLayout>(ViewIds.rlWaitDriver1).setVisibility(View.GONE)
            findViewById<RelativeLayout>(ViewIds.rlWaitOrderReceiving).setVisibility(View.VISIBLE)
        } else {
            findViewById<RelativeLayout>(ViewIds.rlWaitOrderReceiving).setVisibility(View.GONE)
            findViewById<RelativeLayout>(ViewIds.rlWaitDriver1).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.tvDriverName).text = ordr.memberName
            findViewById<TextView>(ViewIds.tvPlate).text = ordr.driverPlateNO
            findViewById<TextView>(ViewIds.tvDriverPhone).text = ordr.driverTel
            // Same texts as the order list.
            findViewById<TextView>(ViewIds.tvOrderStatus).text = when (ordr.orderStatus) {
                // For status 2, the text also depends on the order type: type 2 gets one text and
                // any other type gets another.
                2 -> getString(if (ordr.orderType == 2) R.string.received_order_char else R.string.started_char)
                3 -> getString(R.string.picked_up_char)
                21 -> getString(R.string.started_char)
                else -> getString(R.string.been_cancel_char)
            }
            // Polling starts only for statuses 2, 21 and 3. loadCarLocation keeps a single pending
            // task, so calling it on each reload does not multiply timers.
            if (ordr.orderStatus == 2 || ordr.orderStatus == 21 || ordr.orderStatus == 3) loadCarLocation()
        }
        showOrderOnMap()
    }

    // Start and end markers, framed on the map; needs both the map and the order.
    private fun showOrderOnMap() {
        // Returns without drawing until both the map and the order exist.
        val googleMap = map ?: return
        val ordr = order ?: return
        for (marker in orderMarkers) marker.remove()
        orderMarkers.clear()
        val builder = LatLngBounds.Builder()
        // A missing start or end point is skipped, and the bounds are built from whichever points
        // exist.
        ordr.startPoint?.let {
            orderMarkers.add(googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.issuerLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start_point))))
            builder.include(LatLng(it.latitude, it.longitude))
        }
        ordr.endPoint?.let {
            orderMarkers.add(googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.issuerLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end_point))))
            builder.include(LatLng(it.latitude, it.longitude))
        }
        try {
            // build() throws when no point was included.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (25 * resources.displayMetrics.density + 0.5f).toInt()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // 司机位置 (GetOrderCarLocation): one car marker, coloured by taxiType like the home map.
    private fun loadCarLocation() {
        launch {
            val r = withContext(Dispatchers.IO) {
                val passengerId = ApiMethods.getPassengerId()
                val passengerToken = ApiMethods.getPassengerToken()
                ApiMethods.apiCall {
                    // The same identity values go both into the sorted parameter map and as
                    // separate arguments.
                    getOrderCarLocation(passengerId, passengerToken, sortedMapOf<String, Any>("Passenger_ID" to passengerId,
                        "Passenger_Token" to passengerToken, "TradeNo" to tradeNO), tradeNO)
                }
            }
            // Any status other than "1" is treated as no driver.
            val driver = if (r.status == "1") JsonConverter.convertValue(r.jsonResult, ClsDriver::class.java) else null
            if (driver != null && map != null) {
                carMarker?.remove()
                // map!! is safe only because the check above already found map non-null.
                carMarker = map!!.addMarker(MarkerOptions().position(LatLng(driver.latitude, driver.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(when (order?.taxiType) {
                        2 -> R.drawable.map_green_car
                        3 -> R.drawable.map_blue_car
                        else -> R.drawable.map_red_car
                    })))
            }
            // Clears any queued task before possibly queuing one, so only one fetch is ever
            // pending. A failed fetch ends the polling.
            mHandler.removeCallbacks(carLocationTask)
            if (driver != null) mHandler.postDelayed(carLocationTask, 10 * 1000L)
        }
    }

    // Without CALL_PHONE this requests it with code 1001; onRequestPermissionsResult then dials.
    fun callDriverWithPermission() {
        // Before API 23 the permission is granted at install, so the call is dialled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 1001)
        } else {
            dialPhone()
        }
    }

    // An empty driverPhone does nothing.
    @SuppressLint("MissingPermission")
    private fun dialPhone() {
        if (driverPhone.isNotEmpty()) {
            // ACTION_CALL places the call without the dialer's confirmation, which is why
            // CALL_PHONE is checked first.
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$driverPhone")))
        }
    }

    fun hideBgView() {
        // Fades out the dimmed background that the order-info button shows.
        val bgView = findViewById<View>(ViewIds.bg_view)
        bgView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_bg_alpha_out))
        bgView.setVisibility(View.GONE)
    }

    // OrderListActivity (request 120) marks the row cancelled when para_order_operation is 1.
    fun finishOrderWithResult() {
        // Only sets the result. The screen stays open until something finishes it.
        setResult(RESULT_OK, Intent().putExtra("para_order_operation", 1))
    }

    private fun showLogout(resId: Int) {
        // Disconnects the order socket and clears every saved key in KT_Keeper_User before showing
        // the dialog, whose confirm button runs LoginRedirectAction.
        OrderSocket.instance.disconnect(true)
        getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
        AlertHelper.showConfirmDialog(context, getString(R.string.logout), getString(resId), false, "", LoginRedirectAction(context), "", null)
    }

    // 按钮点击监听
    private class ButtonClickListener(private val mSorted:Int, private val mObject: Any) : View.OnClickListener{
        /**
         * Mode 0 calls the service line, mode 1 calls the driver, mode 2 shows the order info and
         * mode 3 reloads.
         */
        override fun onClick(view: View?) {
            when(mSorted){
                0 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // The first ServiceTel remark supplies the number. With none stored, the click
                    // does nothing.
                    val remarkList = RemarkDao(wdActivity.context).queryByType("ServiceTel")
                    if (remarkList.isNotEmpty()){
                        wdActivity.driverPhone = remarkList[0].dicValue
                        wdActivity.callDriverWithPermission()
                    }
                }
                1 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // When no order is loaded, driverPhone becomes empty and dialPhone does
                    // nothing, but the permission may still be requested.
                    wdActivity.driverPhone = wdActivity.order?.driverTel ?: ""
                    wdActivity.callDriverWithPermission()
                }
                2 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // Before the order loads, the info popup is not shown.
                    if(wdActivity.order != null){
                        val appointPop = OrderInfoPopup(wdActivity.context, wdActivity.order!!)
                        wdActivity.findViewById<View>(ViewIds.bg_view).setVisibility(View.VISIBLE)
                        val animationIn: Animation = AnimationUtils.loadAnimation(wdActivity.context, R.anim.anim_bg_alpha_in)
                        wdActivity.findViewById<View>(ViewIds.bg_view).setAnimation(animationIn)
                        appointPop.showAtLocation(wdActivity.findViewById<RelativeLayout>(ViewIds.rlContainer), Gravity.BOTTOM, 0, 0)
                        // The dismiss listener gets the activity itself.
                        appointPop.setOnDismissListener(WaitDriverDismissListener(wdActivity))
                    }
                }
                3 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // 隐藏重新加载按钮
                    wdActivity.findViewById<TextView>(ViewIds.tvReloading).setVisibility(View.INVISIBLE)
                    wdActivity.findViewById<ProgressBar>(ViewIds.pbLoading).setVisibility(View.VISIBLE)
                    wdActivity.loadOrderDetail()
                }
            }
        }
    }
}
