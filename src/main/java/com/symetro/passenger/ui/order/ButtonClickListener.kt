/*
 * Handles every click on the order-confirmation screen by switching on an action code fixed when
 * the listener is built. Code 0 clears the via point. Code 1 fills the order from the activity's
 * choices and sends it. Code 2 animates the extra-options panel open or closed, and code 3 opens a
 * picker screen chosen by the clicked view's id. The listener holds no state of its own; it reads
 * and writes OrderConfirmActivity's public fields directly. Picker results come back through the
 * activity's onActivityResult under the same request codes used here.
 */
package com.symetro.passenger.ui.order

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.animation.ValueAnimator
import com.symetro.passenger.R
import com.symetro.passenger.ui.home.SelectAddressActivity
import com.symetro.passenger.ui.home.SelectCarColorActivity
import com.symetro.passenger.ui.home.SelectCarTypeActivity
import com.symetro.passenger.ui.home.SelectOthersActivity
import com.symetro.passenger.ui.home.SelectPaymentActivity
import com.symetro.passenger.ui.home.SelectPriceActivity
import com.symetro.passenger.ui.home.SelectRemarkActivity
import com.symetro.passenger.ui.home.SelectTakeRange
import com.symetro.passenger.ui.home.SelectTunnelActivity
import app.order.confirm.MoreContainerResizer
import app.order.confirm.MoreToggleAnimListener
import app.order.confirm.issueOrder
import app.util.NetworkHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The action code selects the branch; any value other than 0 to 3 makes a click do nothing.
 */
class ButtonClickListener(private val action: Int, private val activity: OrderConfirmActivity) : View.OnClickListener {
    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Clearing midPoint before redrawing means refreshMapMarkers adds no via marker
                // and drawDirections requests the route without waypoints.
                activity.midPoint = null
                (activity.findCachedView(R.id.tvMiddlePoint) as TextView).text = ""
                (activity.findCachedView(R.id.ibClosePoint) as ImageButton).visibility = View.GONE
                activity.refreshMapMarkers()
                activity.drawDirections()
            }
            1 -> {
                // Throws if the activity has no order; onCreate returns before attaching this
                // listener when the order is missing, so clicks only arrive once it is set.
                val orderData = activity.order!!
                if (!activity.reserveTime.isNullOrEmpty()) {
                    if (orderData.reserveTime != activity.reserveTime.toString()) {
                        orderData.reserveTime = activity.reserveTime.toString()
                    }
                }
                orderData.issueType = 0
                // A car colour of 0 means none was picked and is sent as 1; for example,
                // carColorType 3 sends 3 and 0 sends 1.
                orderData.taxiType = if (activity.carColorType == 0) 1 else activity.carColorType
                orderData.tunnel = activity.tunnelType
                orderData.midPoint = activity.midPoint
                orderData.publishSeq = 2
                // Up to two chosen car types are joined with a comma, so [2, 4] becomes "2,4"; an
                // empty list or one with more than two entries falls back to "1".
                orderData.carType = when (activity.carTypes.size) {
                    1 -> activity.carTypes[0].toString()
                    2 -> "${activity.carTypes[0]},${activity.carTypes[1]}"
                    else -> "1"
                }
                // A priceType of 0 means none was picked and is sent as 7, the same default
                // onActivityResult uses when a price result lacks the extra.
                orderData.priceSpec = if (activity.priceType == 0) 7 else activity.priceType
                orderData.amount = 0
                orderData.surcharges = activity.additionalAmount
                orderData.minAmount = 0
                orderData.stations = 0
                orderData.returnTrip = false
                orderData.remarks = activity.otherRequests
                orderData.remarkTag = orderData.allRemarkTag
                orderData.remark = activity.remark
                orderData.reserveTime = activity.reserveTime.toString()
                orderData.remarkPayMethod = activity.paymentRemark?.dicValue ?: ""
                // Missing payment or range selections send an empty string and the fixed fallback
                // range; toInt throws if the stored range dicValue is not numeric text.
                orderData.orderRange = activity.distanceRangeRemark?.dicValue?.toInt() ?: 99900000
                // Formats the send time as year-month-day with a 24-hour time including seconds,
                // using the device's default locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                orderData.sendOrderTime = sdf.format(Date())

                // Via-point values default to empty strings so issueOrder always receives strings;
                // coordinates are passed as their decimal text.
                var midIssuerLocation = ""
                var midLocationDtl = ""
                var midLongitude = ""
                var midLatitude = ""
                activity.midPoint?.let {
                    midIssuerLocation = it.issuerLocation ?: ""
                    midLocationDtl = it.locationDtl ?: ""
                    midLongitude = it.longitude.toString()
                    midLatitude = it.latitude.toString()
                }

                // The network check comes after the order object has been filled in, so when it
                // fails the order keeps these changes but nothing is sent.
                if (!NetworkHelper.isNetworkAvailable(activity.getContext(), true)) return

                // The loading dialog is shown before the coroutine starts, and nothing in this
                // listener hides it again.
                activity.loadingDialog.show(R.string.order_sending)
                activity.launch {
                    issueOrder(activity, orderData, midIssuerLocation, midLocationDtl, midLongitude, midLatitude, midIssuerLocation)
                }
            }
            2 -> {
                // The flag flips first, so its new value sets the direction: collapsing animates
                // from the measured height down to 0, and expanding animates from 0 up to it.
                activity.moreCollapsed = !activity.moreCollapsed
                var animator = if (activity.moreCollapsed) {
                    ValueAnimator.ofInt(activity.measureMoreHeight(), 0)
                } else {
                    ValueAnimator.ofInt(0, activity.measureMoreHeight())
                }
                // The height changes only through the update listener, which is given these layout
                // params; this branch never sets the height itself.
                val moreContainer = activity.findCachedView(R.id.llMoreContainer) as LinearLayout
                val layoutParams = moreContainer.layoutParams
                animator.addUpdateListener(MoreContainerResizer(activity, layoutParams))
                animator.addListener(MoreToggleAnimListener(activity))
                animator.duration = 200L
                animator.start()
            }
            3 -> {
                // Each branch passes the current selection so the picker can open on it, and uses
                // its own request code that onActivityResult maps back to the same field; a view
                // id not listed starts nothing.
                var intent: Intent? = null
                when (view.id) {
                    R.id.tvCarColor -> {
                        intent = Intent(activity.getContext(), SelectCarColorActivity::class.java)
                        intent.putExtra("para_select_car_color", activity.carColorType)
                        activity.startActivityForResult(intent, 110)
                    }
                    R.id.tvCarPrice -> {
                        intent = Intent(activity.getContext(), SelectPriceActivity::class.java)
                        intent.putExtra("para_select_price_types", activity.priceType)
                        intent.putExtra("para_select_price_additional_amount", activity.additionalAmount)
                        activity.startActivityForResult(intent, 113)
                    }
                    R.id.tvCarType -> {
                        intent = Intent(activity.getContext(), SelectCarTypeActivity::class.java)
                        intent.putExtra("para_select_car_types", activity.carTypes)
                        activity.startActivityForResult(intent, 111)
                    }
                    R.id.tvDistanceRange -> {
                        intent = Intent(activity.getContext(), SelectTakeRange::class.java)
                        // The range and payment extras are added only when something was chosen,
                        // so the picker gets no extra at all rather than a null one.
                        activity.distanceRangeRemark?.let {
                            intent?.putExtra("para_select_range", it as android.os.Parcelable)
                        }
                        activity.startActivityForResult(intent, 119)
                    }
                    R.id.tvMiddlePoint -> {
                        intent = Intent(activity.getContext(), SelectAddressActivity::class.java)
                        // The via point is passed even when null, cast to a nullable Parcelable so
                        // the putExtra overload resolves; type 5 is the value onActivityResult
                        // requires before it accepts the returned address.
                        intent.putExtra("para_issue_address", activity.midPoint as android.os.Parcelable?)
                        intent.putExtra("para_issue_address_type", 5)
                        activity.startActivityForResult(intent, 116)
                    }
                    R.id.tvOtherRequest -> {
                        intent = Intent(activity.getContext(), SelectOthersActivity::class.java)
                        intent.putExtra("para_select_other_request", activity.otherRequests)
                        activity.startActivityForResult(intent, 114)
                    }
                    R.id.tvPayment -> {
                        intent = Intent(activity.getContext(), SelectPaymentActivity::class.java)
                        activity.paymentRemark?.let {
                            intent?.putExtra("para_select_payment", it as android.os.Parcelable)
                        }
                        activity.startActivityForResult(intent, 118)
                    }
                    R.id.tvRemark -> {
                        intent = Intent(activity.getContext(), SelectRemarkActivity::class.java)
                        intent.putExtra("para_select_other_remark", activity.remark)
                        activity.startActivityForResult(intent, 115)
                    }
                    R.id.tvTunnel -> {
                        intent = Intent(activity.getContext(), SelectTunnelActivity::class.java)
                        intent.putExtra("para_select_tunnel", activity.tunnelType)
                        activity.startActivityForResult(intent, 112)
                    }
                }
            }
        }
    }
}
