/*
 * Screen for a finished order: it loads the order by trade number, fills in its text, marks the
 * start and end on a map, and offers rating or sending the order again. The order request and the
 * map setup run side by side, and showOrderOnMap waits for both. Whichever finishes second draws
 * the markers, so they are drawn once. Ratings go through a lazily built popup whose listener
 * stores the values and starts CommentCoroutine. Sending again asks for confirmation and chooses
 * real-time or the original type by the booking time. Session failures log the user out.
 */
package com.symetro.passenger.ui.order

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.db.SysSettingDao
import app.listener.OnEvaluateCallback
import app.network.ApiMethods
import app.order.confirm.AddMarkersCoroutine
import app.order.confirm.CommentCoroutine
import app.order.confirm.EndTripDismissListener
import app.order.confirm.EndTripFinishListener
import app.order.confirm.ResendOrderCoroutine
import app.order.socket.OrderSocket
import app.popup.AppraisePopup
import app.popup.CustomDialog
import app.ui.base.BaseActivity
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.LoginRedirectAction
import app.util.NetworkHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 行程单: a completed or cancelled order (para_order_detail = TradeNO) with its route, and the
 * rate and send-again actions.
 */
class EndTripActivity : BaseActivity() {
    companion object {
        // Hides the dimmed background once the appraise popup closes.
        fun hideBackground(activity: EndTripActivity) {
            val bgView = activity.findViewById<View>(R.id.bg_view)
            bgView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_bg_alpha_out))
            bgView.setVisibility(View.GONE)
        }
    }

    /**
     * Trade number from the intent; when it is empty, the screen only shows an error and closes.
     */
    var orderDetailId: String = ""
    /**
     * Null until the detail request succeeds; every method that needs it returns early while it is
     * null.
     */
    var order: ClsOrder? = null
    /**
     * Null until getMapAsync answers; showOrderOnMap and drawRoute do nothing before then.
     */
    var map: GoogleMap? = null
    // Start, end and route points, for framing the camera.
    val boundsBuilder = LatLngBounds.Builder()
    // The last rating submitted; CommentCoroutine copies them into the order on success.
    var evaluateText: String = ""
    var evaluateStar: Int = 0
    /**
     * Built on first use, after construction has finished, so appraiseListener (declared below) is
     * already set when it is passed in; a non-lazy initializer would run before it is set.
     */
    val evaluatePopup: AppraisePopup by lazy {
        AppraisePopup(context, appraiseListener).apply { setOnDismissListener(EndTripDismissListener(this@EndTripActivity)) }
    }

    private val appraiseListener = object : OnEvaluateCallback {
        // The values are stored before the network check, so they stay set even when the request
        // is not sent.
        override fun onEvaluate(star: Int, evaluate: String) {
            evaluateStar = star
            evaluateText = evaluate
            if (NetworkHelper.isNetworkAvailable(context, true)) {
                launch { CommentCoroutine(this@EndTripActivity, star, evaluate).run() }
            }
        }

        // The popup's dismiss listener already hides the background.
        override fun onCancel() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_trip)
        // A missing extra becomes an empty string and leads to the error dialog below.
        orderDetailId = intent?.getStringExtra("para_order_detail") ?: ""
        // Back is wired before the empty check, so it also works on the error path.
        findViewById<ImageView>(R.id.ivLeftBack).setOnClickListener(EndTripFinishListener(this))
        if (orderDetailId.isEmpty()) {
            AlertHelper.showConfirmDialog(context, "", getString(R.string.get_para_fail), false, "", object : CustomDialog.ConfirmListener {
                override fun onConfirm() { finish() }
            }, "", null)
            // Returning here leaves the map, the buttons and the request unset; confirming the
            // dialog closes the screen.
            return
        }
        findViewById<TextView>(R.id.tvToAppraise).setOnClickListener { showAppraisePopup(false) }
        findViewById<TextView>(R.id.tvLookOverAppraise).setOnClickListener { showAppraisePopup(true) }
        findViewById<TextView>(R.id.tvSendAgain).setOnClickListener { confirmSendAgain() }

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap ->
            map = googleMap
            // Runs on the main thread like the request coroutine, so the two null checks in
            // showOrderOnMap cannot interleave.
            showOrderOnMap()
        }
        // Started after the map request; either reply may come first.
        loadOrderDetail()
    }

    private fun loadOrderDetail() {
        launch {
            loadingDialog.showMessageResId(R.string.loading)
            val r = withContext(Dispatchers.IO) {
                ApiMethods.getOrderDetail(orderDetailId)
            }
            loadingDialog.dismiss()
            when (r.status) {
                "1" -> {
                    // If the map is not ready yet, showOrderOnMap returns and the map callback
                    // draws later.
                    order = JsonConverter.convertValue(r.jsonResult, ClsOrder::class.java)
                    showOrder()
                    showOrderOnMap()
                }
                "2", "309" -> showLogout(R.string.token_invalid)
                "311", "312" -> showLogout(R.string.account_lock)
                // Status 8888 keeps the server's message, and any other status shows get_data_error.
                else -> Toast.makeText(KTApplication.getInstance(), if (r.status == "8888") r.errorMsg else getString(R.string.get_data_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Rating is offered for a completed trip not yet rated; sending again for completed and cancelled ones.
    private fun showOrder() {
        // For example, orderStatus 4 with isComment false shows completed_char and tvToAppraise,
        // while orderStatus 5 with cancelType 4 shows been_cancel_char and a tvSendAgain labelled
        // resend.
        val ordr = order ?: return
        findViewById<TextView>(R.id.tvStartPoint).text = ordr.startPoint?.issuerLocation
        findViewById<TextView>(R.id.tvEndPoint).text = ordr.endPoint?.issuerLocation
        findViewById<TextView>(R.id.tvDriver).text = "${ordr.memberName}  ${ordr.driverPlateNO}"
        // Any status other than 4 shows been_cancel_char.
        findViewById<TextView>(R.id.tvStatus).text = when (ordr.orderStatus) {
            4 -> getString(if (ordr.isComment) R.string.finish_trip else R.string.completed_char)
            else -> getString(R.string.been_cancel_char)
        }
        findViewById<TextView>(R.id.tvToAppraise).visibility = if (ordr.orderStatus == 4 && !ordr.isComment) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvLookOverAppraise).visibility = if (ordr.orderStatus == 4 && ordr.isComment) View.VISIBLE else View.GONE
        val tvSendAgain = findViewById<TextView>(R.id.tvSendAgain)
        tvSendAgain.visibility = if (ordr.orderStatus == 4 || ordr.orderStatus == 5) View.VISIBLE else View.GONE
        tvSendAgain.text = getString(if (ordr.orderStatus == 5 && ordr.cancelType == 4) R.string.resend else R.string.send_again)
    }

    // Start and end markers, then the route (AddMarkersCoroutine); needs both the map and the order.
    private fun showOrderOnMap() {
        val googleMap = map ?: return
        val ordr = order ?: return
        // A missing point is skipped, so the camera frames only the points that exist.
        ordr.startPoint?.let {
            googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.issuerLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start_point)))
            boundsBuilder.include(LatLng(it.latitude, it.longitude))
        }
        ordr.endPoint?.let {
            googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.issuerLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end_point)))
            boundsBuilder.include(LatLng(it.latitude, it.longitude))
        }
        // The route work runs in its own coroutine, so the markers show without waiting for it.
        launch { AddMarkersCoroutine(this@EndTripActivity).run() }
    }

    // Draws the decoded route like the confirm screen and frames everything above the info panel.
    fun drawRoute(points: List<LatLng>) {
        val googleMap = map ?: return
        // With no route points, only the markers are framed.
        if (points.isNotEmpty()) {
            googleMap.addPolyline(PolylineOptions().addAll(points).color(Color.parseColor("#659ef8")).jointType(JointType.ROUND).width(18f))
        }
        val density = resources.displayMetrics.density
        // 20 dp converted to pixels; at density 3.0 this is 60.5, truncated to 60.
        val padding = (20 * density + 0.5f).toInt()
        // The bottom padding is the info panel's pixel height plus 20 raw pixels, so the route
        // stays clear of the panel; before layout that height is 0.
        googleMap.setPadding(padding, padding, padding, findViewById<LinearLayout>(R.id.llTripInfo).height + 20)
        // Besides an empty builder, newLatLngBounds with padding also throws if the map has not
        // been laid out yet; in either case the camera stays where it is.
        try {
            // build() throws when no point was included.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (25 * density + 0.5f).toInt()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Rating a trip starts from an empty popup; looking over a rating shows it read-only.
    private fun showAppraisePopup(lookOver: Boolean) {
        val ordr = order ?: return
        evaluatePopup.apply {
            // Starting at 0 makes the next rating a change, so the listener refreshes the tip; a
            // stored 4 stars sets the tip for 4, while a stored 0 leaves star0_appraise.
            ratingBar.rating = 0f
            appraiseTip.text = getString(R.string.star0_appraise)
            // A change of rating sets the tip through RatingChangeListener.
            if (lookOver) ratingBar.rating = ordr.serviceStar.toFloat()
            // As an indicator, the bar only displays the stored stars and ignores touches.
            ratingBar.setIsIndicator(lookOver)
            evaluateInput.setText("")
            numberText.text = getString(R.string.appraise_size)
            // The stored comment is filled in either way but shown only in read-only mode.
            contentText.text = ordr.serviceComment
            contentText.visibility = if (lookOver) View.VISIBLE else View.GONE
            evaluateInput.visibility = if (lookOver) View.GONE else View.VISIBLE
            numberText.visibility = if (lookOver) View.GONE else View.VISIBLE
            confirmButton.visibility = if (lookOver) View.GONE else View.VISIBLE
        }
        val bgView = findViewById<View>(R.id.bg_view)
        // The dimmed background appears with the popup, and hideBackground removes it on dismiss.
        bgView.setVisibility(View.VISIBLE)
        bgView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_bg_alpha_in))
        evaluatePopup.showAtLocation(findViewById<RelativeLayout>(R.id.rlContainer), Gravity.BOTTOM, 0, 0)
    }

    // As in the order list: an appointment now within BookMinTime is sent again as real-time (1).
    private fun confirmSendAgain() {
        val ordr = order ?: return
        // A missing setting falls back to 10 minutes.
        val preMinPara = SysSettingDao(context).queryById("BookMinTime")?.settingValue?.toInt() ?: 10
        var isOutLimit = false
        // Only appointment orders are checked; a real-time order (1) never changes type.
        if (ordr.orderType != 1) {
            try {
                val preTime = Calendar.getInstance()
                preTime.add(Calendar.MINUTE, preMinPara)
                val bookTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(ordr.reserveTime)
                // With BookMinTime 10 and the time now 14:00, a booking at 14:05 is before 14:10,
                // so isOutLimit becomes true; a booking at 14:30 is not. An unparsable time leaves
                // it false.
                if (bookTime != null && bookTime.time < preTime.timeInMillis) isOutLimit = true
            } catch (ex: Exception) {
            }
        }
        // The over-limit message is formatted with the minutes, for example 10; otherwise
        // cancelType 4 picks if_reorder and any other value picks if_reorder2.
        val message = if (isOutLimit) String.format(getString(R.string.if_reorder1), preMinPara)
            else getString(if (ordr.cancelType == 4) R.string.if_reorder else R.string.if_reorder2)
        AlertHelper.showConfirmDialog(context, "", message, true, getString(R.string.yes), object : CustomDialog.ConfirmListener {
            override fun onConfirm() {
                if (NetworkHelper.isNetworkAvailable(context, true)) {
                    // The network is checked only after the user confirms, at send time.
                    launch { ResendOrderCoroutine(this@EndTripActivity, if (isOutLimit) 1 else 0).invoke() }
                }
            }
        }, getString(R.string.no), null)
    }

    /**
     * Same logout steps as the other screens: drop the socket, clear the saved user data, then
     * show a dialog whose confirm runs LoginRedirectAction.
     */
    private fun showLogout(resId: Int) {
        OrderSocket.instance.disconnect(true)
        getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
        AlertHelper.showConfirmDialog(context, getString(R.string.logout), getString(resId), false, "", LoginRedirectAction(context), "", null)
    }
}
