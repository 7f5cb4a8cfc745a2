/*
 * Shows the order passed in by intent for confirmation, with a map of the start, end and optional
 * via points, a driving route, a fare estimate, and fields for the passenger's choices. onCreate
 * loads the order and the last saved choices from SharedPrefs, then wires each clickable view to a
 * ButtonClickListener or ActivityClickListener. Picks come back through onActivityResult, which
 * updates fields and labels. Once the map is ready, refreshMapMarkers rebuilds the markers and a
 * fresh bounds builder, and drawDirections fetches the route off the main thread, extends those
 * bounds and computes the estimate.
 */
package com.symetro.passenger.ui.order

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsRemark
import com.symetro.passenger.entity.ClsRoute
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import app.network.ApiMethods
import app.network.directions
import app.order.socket.OrderSocket
import app.db.AddressDao
import app.ui.base.BaseActivity
import app.order.confirm.MapFitRunnable
import app.order.confirm.MapFitTask
import app.order.confirm.OrderConfirmDismissCallback
import app.order.confirm.AppointTimeSetter
import app.util.AlertHelper
import app.util.DateFormatter
import app.util.LoginRedirectAction
import app.util.PolylineDecoder
import app.util.DateTimePicker
import app.util.SharedPrefs
import app.order.confirm.ActivityClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Map work waits until getMapAsync delivers the map. googleMap stays null until then, and each map
 * call uses a null-safe call, so marker or route drawing before that point adds nothing to the
 * map.
 */
class OrderConfirmActivity : BaseActivity(), OnMapReadyCallback {
    companion object {
    @SuppressLint("InflateParams")
        fun buildInfoContents(activity: OrderConfirmActivity, marker: Marker?): View {
        val view = LayoutInflater.from(activity.getContext()).inflate(R.layout.item_info_window, null)
        val messageView: TextView = view.findViewById(R.id.tvMessage)
        messageView.text = marker?.title
        return view
    }

        /**
         * Appends the given reason string in parentheses to the no-estimate text. It then queues
         * MapFitTask on the info panel's view, so the task runs later on the main thread rather
         * than during this call.
         */
        fun showEstimateError(activity: OrderConfirmActivity, resId: Int) {
        val tvEstimate = activity.findCachedView(R.id.tvEstimatePrice) as TextView
        tvEstimate.visibility = View.VISIBLE
        tvEstimate.text = "${activity.getString(R.string.no_estimate_price)} (${activity.getString(resId)})"
        (activity.findCachedView(R.id.rlConfirmOrdeInfo) as RelativeLayout).post(MapFitTask(activity))
    }

        /**
         * Shows the picker first with AppointTimeSetter as its callback. It then preselects the
         * current reserve time if there is one, and the picker's default time otherwise.
         */
        fun showReserveTimePicker(activity: OrderConfirmActivity) {
        activity.getTimePicker().show(AppointTimeSetter(activity))
        val reserveTime = activity.reserveTime
        if (reserveTime != null && reserveTime.isNotEmpty()) {
            activity.getTimePicker().selectDateTime(reserveTime)
        } else {
            activity.getTimePicker().selectDefaultTime()
        }
    }
    }

    /**
     * The numeric choices use 0 for "not picked"; ButtonClickListener turns 0 into its defaults
     * when sending the order.
     */
    var carColorType = 0
    var tunnelType = 0
    var priceType = 0
    var additionalAmount = 0
    var carTypes = ArrayList<Int>()
    var otherRequests = ArrayList<ClsRemark>()
    var remark: String = ""
    /**
     * An empty string means no reserve time. onCreate copies the order's reserve time here only
     * when orderType is not 1, and the clear broadcast resets it to empty.
     */
    var reserveTime: String? = ""
    var paymentRemark: ClsRemark? = null
    var distanceRangeRemark: ClsRemark? = null
    var midPoint: ClsAddress? = null
    var order: ClsOrder? = null
    /**
     * Computed on first use, once the context exists, and then reused. For example, density 2.0
     * gives 40.5 truncated to 40 px, and density 1.5 gives 30.5 truncated to 30 px.
     */
    private val pixelOffsetLazy: Lazy<Int> = lazy {
        val density = getContext()!!.resources.displayMetrics.density
        (20 * density + 0.5f).toInt()
    }
    /**
     * Created on first use and reused afterwards, so every call to getTimePicker gets the same
     * picker instance.
     */
    private val timePickerLazy: Lazy<DateTimePicker> = lazy { DateTimePicker(getContext()) }
    /**
     * False means the extra-options panel is expanded; ButtonClickListener flips the flag before
     * it animates.
     */
    var moreCollapsed: Boolean = false
    internal var googleMap: GoogleMap? = null
    private var polyline: Polyline? = null
    private var route: ClsRoute? = null
    private var midMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    /**
     * Replaced by refreshMapMarkers on every refresh and extended by drawDirections with the
     * route's points; internal so other classes in the module can read it.
     */
    internal var boundsBuilder: LatLngBounds.Builder? = null
    private val viewCache = HashMap<Int, View?>()

    /**
     * One listener exists per action code. The code-3 listener is shared by every picker field and
     * branches on the clicked view's id.
     */
    private val confirmClickListener = ButtonClickListener(1, this)
    private val moreClickListener = ButtonClickListener(2, this)
    private val closePointClickListener = ButtonClickListener(0, this)
    private val defaultClickListener = ButtonClickListener(3, this)

    private val infoWindowAdapter = object : GoogleMap.InfoWindowAdapter {
        override fun getInfoContents(marker: Marker?): View? {
            return buildInfoContents(this@OrderConfirmActivity, marker)
        }

        override fun getInfoWindow(marker: Marker?): View? {
            return buildInfoContents(this@OrderConfirmActivity, marker)
        }
    }

    /**
     * Resets tunnel, surcharge, other requests, remark, reserve time and via point. It keeps car
     * colour, car type, price type, payment and range, which onActivityResult also stores in
     * SharedPrefs. The price label is rebuilt from priceType alone, so any surcharge text it
     * showed disappears.
     */
    private val clearOrderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            tunnelType = 0
            additionalAmount = 0
            (findCachedView(R.id.tvCarPrice) as TextView).text = when (priceType) {
                1 -> getString(R.string.price_90)
                6 -> getString(R.string.price_85)
                7 -> getString(R.string.price_zf)
                else -> ""
            }
            otherRequests.clear()
            remark = ""
            reserveTime = ""
            midPoint = null
            (findCachedView(R.id.tvMiddlePoint) as TextView).text = ""
            (findCachedView(R.id.ibClosePoint) as ImageButton).visibility = View.GONE
            (findCachedView(R.id.tvTunnel) as TextView).text = ""
            (findCachedView(R.id.tvOtherRequest) as TextView).text = ""
            (findCachedView(R.id.tvRemark) as TextView).text = ""
            // Only the via marker is removed here; the route line stays on the map until
            // refreshMapMarkers removes it.
            midMarker?.remove()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirm)
        // The order is required. Without it a dialog is shown and setup stops before any choice is
        // restored, the map is requested or a listener or receiver is attached.
        order = intent?.getParcelableExtra("para_order")
        if (order == null) {
            AlertHelper.showConfirmDialog(getContext(), "", getString(R.string.get_para_fail), false, "", OrderConfirmDismissCallback(this), "", null)
            return
        }

        // Each time the screen opens, the start point is stamped with the current time and saved
        // through AddressDao.
        order?.startPoint?.let {
            it.updateDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            AddressDao(getContext()).save(it)
        }

        // Each block below restores the last pick only when its key exists and clears the label
        // otherwise. Stored colours 2 and 3 get their own labels; every other value shows the
        // r_car label.
        if (SharedPrefs("keeper_car_color").all.contains("keeper_car_color")) {
            carColorType = (SharedPrefs("keeper_car_color").get(1) as Number).toInt()
            (findCachedView(R.id.tvCarColor) as TextView).text = when (carColorType) {
                2 -> getString(R.string.g_car)
                3 -> getString(R.string.b_car)
                else -> getString(R.string.r_car)
            }
        } else {
            (findCachedView(R.id.tvCarColor) as TextView).text = ""
        }

        // A list containing 1 shows the car_all label whatever else it holds. Otherwise the labels
        // for 2, 3 and 4 are joined, each followed by a space, so [2, 4] gives the car_five_person
        // and car_zhenbao labels; other values are skipped.
        if (SharedPrefs("keeper_car_type").all.contains("keeper_car_type")) {
            @Suppress("UNCHECKED_CAST")
            carTypes = SharedPrefs("keeper_car_type").get(ArrayList<Int>()) as ArrayList<Int>
            if (carTypes.contains(1)) {
                (findCachedView(R.id.tvCarType) as TextView).text = getText(R.string.car_all)
            } else {
                var text = ""
                for (type in carTypes) {
                    when (type) {
                        2 -> text += "${getString(R.string.car_five_person)} "
                        3 -> text += "${getString(R.string.car_mix)} "
                        4 -> text += "${getString(R.string.car_zhenbao)} "
                    }
                }
                (findCachedView(R.id.tvCarType) as TextView).text = text
            }
        } else {
            (findCachedView(R.id.tvCarType) as TextView).text = ""
        }

        // Values other than 1, 6 and 7 leave the price label empty; the surcharge is not stored,
        // so the restored label never shows one.
        if (SharedPrefs("keeper_price_type").all.contains("keeper_price_type")) {
            priceType = (SharedPrefs("keeper_price_type").get(7) as Number).toInt()
            (findCachedView(R.id.tvCarPrice) as TextView).text = when (priceType) {
                1 -> getString(R.string.price_90)
                6 -> getString(R.string.price_85)
                7 -> getString(R.string.price_zf)
                else -> ""
            }
        } else {
            (findCachedView(R.id.tvCarPrice) as TextView).text = ""
        }

        if (SharedPrefs("keeper_payment_type").all.contains("keeper_payment_type")) {
            paymentRemark = SharedPrefs("keeper_payment_type").get(null) as ClsRemark?
            paymentRemark?.let {
                (findCachedView(R.id.tvPayment) as TextView).text = it.dicValue
            }
        } else {
            (findCachedView(R.id.tvPayment) as TextView).text = ""
        }

        if (SharedPrefs("keeper_range").all.contains("keeper_range")) {
            distanceRangeRemark = SharedPrefs("keeper_range").get(null) as ClsRemark?
            distanceRangeRemark?.let {
                (findCachedView(R.id.tvDistanceRange) as TextView).text = it.dicText
            }
        } else {
            (findCachedView(R.id.tvDistanceRange) as TextView).text = ""
        }

        // Setup continues in onMapReady, which draws the markers and requests the route.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // The route label and the estimate placeholder are set only when both endpoints exist.
        // orderType 1 hides the appointment time; any other type shows the order's reserve time
        // and copies it into reserveTime.
        order?.let { ordr ->
            if (ordr.startPoint != null && ordr.endPoint != null) {
                val route = "${ordr.startPoint!!.issuerLocation} > ${ordr.endPoint!!.issuerLocation}"
                (findCachedView(R.id.tvRoute) as TextView).text = route
                if (ordr.orderType == 1) {
                    (findCachedView(R.id.tvAppointTime) as TextView).visibility = View.GONE
                } else {
                    reserveTime = ordr.reserveTime
                    val tvAppoint = findCachedView(R.id.tvAppointTime) as TextView
                    tvAppoint.visibility = View.VISIBLE
                    tvAppoint.text = DateFormatter.format(ordr.reserveTime, "yyyy-MM-dd HH:mm")
                }
                (findCachedView(R.id.tvEstimatePrice) as TextView).text = getString(R.string.get_distance)
            }
        }

        (findCachedView(R.id.ivLeftBack) as ImageView).setOnClickListener(ActivityClickListener(0, this))
        (findCachedView(R.id.btnConfirm) as TextView).setOnClickListener(confirmClickListener)
        (findCachedView(R.id.ibClosePoint) as ImageButton).setOnClickListener(closePointClickListener)
        (findCachedView(R.id.llMore) as LinearLayout).setOnClickListener(moreClickListener)
        (findCachedView(R.id.tvTunnel) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvOtherRequest) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvCarColor) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvCarPrice) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvRemark) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvPayment) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvCarType) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvMiddlePoint) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvDistanceRange) as TextView).setOnClickListener(defaultClickListener)
        (findCachedView(R.id.tvAppointTime) as TextView).setOnClickListener(ActivityClickListener(1, this))

        // Pairs with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
            clearOrderReceiver, IntentFilter("com.symetro.passenger.clear.send.order.info")
        )

        // On API 23 and later, asks for fine location if it has not been granted; the answer comes
        // back to onRequestPermissionsResult under code 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(clearOrderReceiver)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.uiSettings?.isMapToolbarEnabled = false
        googleMap?.isBuildingsEnabled = false
        googleMap?.isIndoorEnabled = false
        googleMap?.setMaxZoomPreference(18f)
        googleMap?.setInfoWindowAdapter(infoWindowAdapter)

        // The padding keeps markers clear of the screen edges and of the bottom info panel, using
        // the panel's height at this moment plus 20 px.
        googleMap?.setPadding(
            getPixelOffset(), getPixelOffset(), getPixelOffset(),
            (findCachedView(R.id.rlConfirmOrdeInfo) as RelativeLayout).height + 20
        )

        // Markers go first because refreshMapMarkers creates the bounds builder that
        // drawDirections then extends with the route's points.
        refreshMapMarkers()
        drawDirections()
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return

        when (requestCode) {
            110 -> {
                // Colour, car type, price type, payment and range are saved to SharedPrefs for the
                // next visit; tunnel, other requests, remark and via point are kept only in this
                // activity.
                carColorType = data.getIntExtra("para_select_car_color", 1)
                (findCachedView(R.id.tvCarColor) as TextView).text = when (carColorType) {
                    2 -> getString(R.string.g_car)
                    3 -> getString(R.string.b_car)
                    else -> getString(R.string.r_car)
                }
                SharedPrefs("keeper_car_color").put(carColorType)
            }
            111 -> {
                // A missing extra gives an empty list, which makes an empty label; the label rules
                // match the ones in onCreate.
                carTypes = data.getIntegerArrayListExtra("para_select_car_types") ?: ArrayList()
                if (carTypes.contains(1)) {
                    (findCachedView(R.id.tvCarType) as TextView).text = getText(R.string.car_all)
                } else {
                    var text = ""
                    for (type in carTypes) {
                        when (type) {
                            2 -> text += "${getString(R.string.car_five_person)} "
                            3 -> text += "${getString(R.string.car_mix)} "
                            4 -> text += "${getString(R.string.car_zhenbao)} "
                        }
                    }
                    (findCachedView(R.id.tvCarType) as TextView).text = text
                }
                SharedPrefs("keeper_car_type").put(carTypes)
            }
            112 -> {
                // Tunnel values 1 to 3 each get a label, and any other value, including the
                // default 0, clears it.
                tunnelType = data.getIntExtra("para_select_tunnel", 0)
                val text = when (tunnelType) {
                    1 -> getString(R.string.r_tunnel)
                    2 -> getString(R.string.w_tunnel)
                    3 -> getString(R.string.e_tunnel)
                    else -> ""
                }
                (findCachedView(R.id.tvTunnel) as TextView).text = text
            }
            113 -> {
                // A missing price extra falls back to 7 and a missing surcharge to 0. The
                // surcharge is appended only when positive, so priceType 6 with 10 shows the
                // price_85 label, two spaces, then format_charge filled with 10.
                priceType = data.getIntExtra("para_select_price_types", 7)
                additionalAmount = data.getIntExtra("para_select_price_additional_amount", 0)
                var text = when (priceType) {
                    1 -> getString(R.string.price_90)
                    6 -> getString(R.string.price_85)
                    7 -> getString(R.string.price_zf)
                    else -> ""
                }
                SharedPrefs("keeper_price_type").put(priceType)
                if (additionalAmount > 0) {
                    text += "  ${getString(R.string.format_charge, additionalAmount)}"
                }
                (findCachedView(R.id.tvCarPrice) as TextView).text = text
            }
            114 -> {
                // Joins the dicValue entries with a comma and two spaces, with none after the last
                // one; values A and B give "A,  B".
                otherRequests = data.getParcelableArrayListExtra("para_select_other_request") ?: ArrayList()
                if (otherRequests.size > 0) {
                    var text = ""
                    for (i in 0 until otherRequests.size) {
                        text += if (i == otherRequests.size - 1) {
                            otherRequests[i].dicValue
                        } else {
                            "${otherRequests[i].dicValue},  "
                        }
                    }
                    (findCachedView(R.id.tvOtherRequest) as TextView).text = text
                } else {
                    (findCachedView(R.id.tvOtherRequest) as TextView).text = ""
                }
            }
            115 -> {
                remark = data.getStringExtra("para_select_other_remark") ?: ""
                (findCachedView(R.id.tvRemark) as TextView).text = remark
            }
            116 -> {
                // Only a type-5 result is taken as a via point. It is rejected with a toast when
                // its id equals the start or end point's id, and an empty id on either side never
                // counts as a match.
                val item = data.getParcelableExtra<ClsAddress>("para_issue_address")
                val type = data.getIntExtra("para_issue_address_type", 3)
                if (type == 5 && item != null) {
                    val currentId = order?.startPoint?.id ?: ""
                    val newId = item.id
                    val endId = order?.endPoint?.id ?: ""
                    var valid = true
                    if (currentId.isNotEmpty() && newId.isNotEmpty() && currentId == newId) {
                        Toast.makeText(KTApplication.getInstance(), R.string.via_not_same_start, Toast.LENGTH_SHORT).show()
                        valid = false
                    } else if (endId.isNotEmpty() && newId.isNotEmpty() && newId == endId) {
                        Toast.makeText(KTApplication.getInstance(), R.string.via_not_same_end, Toast.LENGTH_SHORT).show()
                        valid = false
                    }
                    if (valid) {
                        midPoint = item
                        (findCachedView(R.id.tvMiddlePoint) as TextView).text = midPoint?.issuerLocation
                        (findCachedView(R.id.ibClosePoint) as ImageButton).visibility = View.VISIBLE
                        // Redrawing the markers also removes the old route line, and
                        // drawDirections then requests a new route through this point.
                        refreshMapMarkers()
                        drawDirections()
                    }
                }
            }
            118 -> {
                paymentRemark = data.getParcelableExtra("para_select_payment")
                paymentRemark?.let {
                    (findCachedView(R.id.tvPayment) as TextView).text = it.dicValue
                    SharedPrefs("keeper_payment_type").put(it)
                }
            }
            119 -> {
                distanceRangeRemark = data.getParcelableExtra("para_select_range")
                distanceRangeRemark?.let {
                    (findCachedView(R.id.tvDistanceRange) as TextView).text = it.dicText
                    SharedPrefs("keeper_range").put(it)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            val result = grantResults.firstOrNull()
        }
    }

    /**
     * Looks the view up on a cache miss and stores the result. A null result is stored too, but
     * since null counts as a miss, the next call looks it up again.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    fun getTimePicker(): DateTimePicker {
        return timePickerLazy.value
    }

    fun getPixelOffset(): Int {
        return pixelOffsetLazy.value
    }

    /**
     * measure(0, 0) passes unspecified measure specs, so the result is the content's natural
     * height even while the panel is collapsed to 0.
     */
    fun measureMoreHeight(): Int {
        (findCachedView(R.id.llMoreContainer) as LinearLayout).measure(0, 0)
        return (findCachedView(R.id.llMoreContainer) as LinearLayout).measuredHeight
    }

    /**
     * Starts a new bounds builder and removes every marker and the route line. It then adds
     * markers for whichever of start, end and via point exist, and moves the camera to fit them
     * with 25 dp of padding. The order must already be set.
     */
    fun refreshMapMarkers() {
        boundsBuilder = LatLngBounds.Builder()
        midMarker?.remove()
        startMarker?.remove()
        endMarker?.remove()
        polyline?.remove()
        order!!.let { ordr ->
            if (ordr.startPoint != null) {
                startMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(LatLng(ordr.startPoint!!.latitude, ordr.startPoint!!.longitude))
                        .title(ordr.startPoint?.issuerLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start_point))
                )
                boundsBuilder?.include(LatLng(ordr.startPoint!!.latitude, ordr.startPoint!!.longitude))
            }
            if (ordr.endPoint != null) {
                endMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(LatLng(ordr.endPoint!!.latitude, ordr.endPoint!!.longitude))
                        .title(ordr.endPoint?.issuerLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end_point))
                )
                boundsBuilder?.include(LatLng(ordr.endPoint!!.latitude, ordr.endPoint!!.longitude))
            }
            midPoint?.let {
                midMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(LatLng(it.latitude, it.longitude))
                        .title(it.issuerLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_via_point))
                )
                boundsBuilder?.include(LatLng(it.latitude, it.longitude))
            }
            // build() throws when no point was included, and newLatLngBounds can throw before the
            // map is laid out; both cases are caught and only logged, leaving the camera where it
            // was.
            try {
                if (boundsBuilder != null) {
                    googleMap?.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            boundsBuilder!!.build(),
                            (25 * resources.displayMetrics.density + 0.5f).toInt()
                        )
                    )
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun drawDirections() {
        // The request runs on the IO dispatcher. The handling after withContext returns continues
        // in the context of this launch, which is where the views and map are changed.
        launch {
            val response = withContext(Dispatchers.IO) {
                val origin = order!!.startPoint!!
                val originStr = "${origin.latitude},${origin.longitude}"
                val waypointStr = midPoint?.let { "${it.latitude},${it.longitude}" }
                val dest = order!!.endPoint!!
                val destStr = "${dest.latitude},${dest.longitude}"
                val passengerId = ApiMethods.getPassengerId()
                val passengerToken = ApiMethods.getPassengerToken()
                // The waypoint entry is present only when a via point is set; the sorted map
                // orders the parameters by key.
                val params = if (waypointStr != null) {
                    sortedMapOf(
                        "Passenger_ID" to passengerId,
                        "Passenger_Token" to passengerToken,
                        "origin" to originStr,
                        "destination" to destStr,
                        "waypoints" to waypointStr,
                        "region" to "HK",
                        "language" to "zh-TW"
                    )
                } else {
                    sortedMapOf(
                        "Passenger_ID" to passengerId,
                        "Passenger_Token" to passengerToken,
                        "origin" to originStr,
                        "destination" to destStr,
                        "region" to "HK",
                        "language" to "zh-TW"
                    )
                }
                ApiMethods.apiCall {
                    directions(passengerId, passengerToken, params, originStr, destStr, waypointStr, "HK", "zh-TW")
                }
            }
            // Status "1" means success. "2" and "309" log the user out as an invalid token, "311"
            // and "312" as a locked account, and any other status shows the route error.
            when (response.status) {
                "1" -> {
                    val json = response.jsonResult as? String
                    // A result that is not a string becomes a route with an empty polyline, which
                    // leads to the error branch below.
                    val route = if (json == null) ClsRoute("", "", 0, "", 0) else parseRoute(json)
                    if (route.polyline.isNotEmpty()) {
                        this@OrderConfirmActivity.route = route
                        val points = PolylineDecoder.decodePolyline(route.polyline)
                        for (point in points) {
                            // Adding the route's points to the bounds built by refreshMapMarkers
                            // makes those bounds cover the markers and the whole route.
                            boundsBuilder?.include(point)
                        }
                        val polylineOptions = PolylineOptions()
                        polylineOptions.addAll(points)
                        polylineOptions.color(Color.parseColor("#659ef8"))
                        polylineOptions.jointType(JointType.ROUND)
                        polylineOptions.width(18f)
                        polyline = googleMap?.addPolyline(polylineOptions)
                        val value = route.distanceValue
                        // For example, distanceValue 5400 and durationValue 780 give 5.4 for the
                        // distance format and "13" for the minutes, since 780 / 60 = 13 after
                        // rounding.
                        val kmStr = getString(R.string.format_driver_star, value / 1000f)
                        val minuteStr = getString(R.string.formatter_amount, (route.durationValue / 60f).roundToInt().toString())
                        val distanceText = getContext().getString(R.string.format_distance, kmStr, minuteStr)
                        // The fare starts at 24, plus 5 when the order has a remark with dicID
                        // "1003"; only the distance above 2000 adds more. The label then shows a
                        // range from fare to fare + 20.
                        var fare = 0.0
                        var hasCarWash = false
                        for (remark in order!!.remarks) {
                            if (remark.dicID == "1003") {
                                hasCarWash = true
                                break
                            }
                        }
                        if (hasCarWash) {
                            fare += 5.0
                        }
                        fare += 24.0
                        // Up to the threshold, each started step of 200 adds 1.7. For example,
                        // value 3050 leaves 1050; integer division gives 5 steps worth 8.5, and
                        // the leftover 50 adds another 1.7, for a fare of 24 + 10.2 = 34.2.
                        if (value > 2000) {
                            val remaining = value - 2000
                            if (remaining <= 6411.764705882353) {
                                fare += (remaining / 200) * 1.7
                                if (remaining % 200 > 0) fare += 1.7
                            } else {
                                // Past the threshold there is no rounding up. The part up to the
                                // threshold is charged at 1.7 per 200 and the excess at 1.2 per
                                // 200; value 10000 gives about 54.5 + 9.53 + 24 ≈ 88.03.
                                fare = (remaining - 6411.764705882353) / 200 * 1.2 + (6411.764705882353 / 200 * 1.7 + fare)
                            }
                        }
                        (findCachedView(R.id.tvEstimatePrice) as TextView).text =
                            getContext().getString(R.string.estimate_price, fare, (fare + 20)) + "，" + distanceText
                        (findCachedView(R.id.rlConfirmOrdeInfo) as RelativeLayout).post(MapFitRunnable(this@OrderConfirmActivity))
                    } else {
                        showEstimateError(this@OrderConfirmActivity, R.string.get_route_fail)
                    }
                }
                "2", "309" -> showLogout(this@OrderConfirmActivity, R.string.token_invalid)
                "311", "312" -> showLogout(this@OrderConfirmActivity, R.string.account_lock)
                else -> showEstimateError(this@OrderConfirmActivity, R.string.get_route_fail)
            }
        }
    }

    // Reads the polyline and the summed distance and duration of all legs from a directions JSON result.
    private fun parseRoute(json: String): ClsRoute {
        var polylineText = ""
        var distanceText = ""
        var distanceValue = 0
        var durationText = ""
        var durationValue = 0
        try {
            val map: Map<String, Any>? = ObjectMapper().readValue(json, object : TypeReference<Map<String, Any>>() {})
            // A status other than OK, an empty routes list or an empty polyline leaves the
            // defaults, so the caller sees an empty polyline. A cast failure stops parsing there:
            // before the polyline it keeps the defaults, and inside the legs it keeps the polyline
            // and the partial sums.
            if (map != null && map["status"].toString() == "OK") {
                @Suppress("UNCHECKED_CAST")
                val routes = map["routes"] as ArrayList<Map<String, Any>>
                if (routes.size > 0) {
                    val firstRoute = routes.first()
                    @Suppress("UNCHECKED_CAST")
                    val overview = firstRoute["overview_polyline"] as Map<String, String>
                    polylineText = overview["points"] as String
                    if (polylineText.isNotEmpty()) {
                        @Suppress("UNCHECKED_CAST")
                        val legs = firstRoute["legs"] as ArrayList<Map<String, Any>>
                        if (legs.size > 0) {
                            for (leg in legs) {
                                @Suppress("UNCHECKED_CAST")
                                val distance = leg["distance"] as Map<String, Any>
                                @Suppress("UNCHECKED_CAST")
                                val duration = leg["duration"] as Map<String, Any>
                                // Only the last leg's text is kept, while the numeric values add
                                // up over all legs; legs of 1200 and 800 give a distanceValue of
                                // 2000.
                                distanceText = distance["text"] as String
                                distanceValue += distance["value"] as Int
                                durationText = duration["text"] as String
                                durationValue += duration["value"] as Int
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ClsRoute(polylineText, distanceText, distanceValue, durationText, durationValue)
    }

    /**
     * Returns without doing anything if the activity has no context. Otherwise it disconnects the
     * order socket, clears the stored user preferences and shows a dialog that carries a
     * LoginRedirectAction.
     */
    private fun showLogout(activity: OrderConfirmActivity, resId: Int) {
        val ctx = activity.getContext() ?: return
        OrderSocket.instance.disconnect(true)
        ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
        AlertHelper.showConfirmDialog(ctx, ctx.getString(R.string.logout), ctx.getString(resId), false, "", LoginRedirectAction(ctx), "", null)
    }
}
