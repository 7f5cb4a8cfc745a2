/*
 * Sends the confirmed order to the server and then acts on the server's reply on the confirm
 * screen. The request runs on the IO dispatcher inside withContext. The code after it dismisses
 * the activity's loading dialog and touches views, so it relies on the caller's dispatcher being
 * the main thread. Status "1" hands the returned TradeNO to WaitDriverActivity and closes this
 * screen. Statuses "309"/"2" and "312"/"311" drop the socket and stored user data and send the
 * user to login. Every other status shows an error dialog chosen from response.errorCode.
 */
package app.order.confirm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import app.db.SysSettingDao
import app.network.ApiMethods
import app.network.sendOrder
import app.order.socket.OrderSocket
import app.popup.CustomDialog
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * order.startPoint and order.endPoint must be non-null, or the !! casts throw inside the IO block
 * before any request is sent. The five mid-point values may be null and are passed through
 * unchanged.
 */
suspend fun issueOrder(activity: OrderConfirmActivity, order: ClsOrder,
                       midLocation: String?,
                       midLocationDtl: String?,
                       midLongitude: String?,
                       midLatitude: String?,
                       midIssuerLocation: String?) {
    // withContext suspends this function until the API call returns, then hands its result back as
    // response on the caller's dispatcher.
    val response = withContext(Dispatchers.IO) {
        val startPointParse = order.startPoint

        // Each order field is sent twice: once in a sortedMapOf map, whose keys are ordered
        // alphabetically and which also carries the passenger id and token, and once as the
        // matching named arguments.
        ApiMethods.apiCall { sendOrder(
            ApiMethods.getPassengerId(),
            ApiMethods.getPassengerToken(),
            sortedMapOf("Passenger_ID" to ApiMethods.getPassengerId(),
            "Passenger_Token" to ApiMethods.getPassengerToken(),
            "StartLocation" to startPointParse!!.issuerLocation,
            "StartLocationDtl" to startPointParse.locationDtl,
            "StartLongitude" to "${startPointParse.longitude}",
            "StartLatitude" to "${startPointParse.latitude}",
            "StartIssuerLocation" to startPointParse.issuerLocation,
            "MidLocation" to midLocation,
            "MidLocationDtl" to midLocationDtl,
            "MidLongitude" to midLongitude,
            "MidLatitude" to midLatitude,
            "MidIssuerLocation" to midIssuerLocation,
            "EndLocation" to order.endPoint!!.issuerLocation,
            "EndLocationDtl" to order.endPoint!!.locationDtl,
            "EndLongitude" to "${order.endPoint!!.longitude}",
            "EndLatitude" to "${order.endPoint!!.latitude}",
            "EndIssuerLocation" to order.endPoint!!.issuerLocation,
            "Tunnel" to order.tunnel,
            "OrderType" to order.orderType,
            "TaxiType" to order.taxiType,
            "CarType" to order.carType,
            "Stations" to order.stations,
            "PriceSpec" to order.priceSpec,
            "Amount" to order.amount,
            "Surcharges" to order.surcharges,
            "MinAmount" to order.minAmount,
            "RemarkTag" to order.remarkTag,
            "ReserveTime" to order.reserveTime,
            "ReturnTrip" to order.returnTrip,
            "RemarkPayMethod" to order.remarkPayMethod,
            "Remark" to order.remark,
            "OrderRange" to order.orderRange),

            startLocation = startPointParse.issuerLocation,
            startLocationDtl = startPointParse.locationDtl,
            startLongitude = "${startPointParse.longitude}",
            startLatitude = "${startPointParse.latitude}",
            startIssuerLocation = startPointParse.issuerLocation,
            midLocation = midLocation,
            midLocationDtl = midLocationDtl,
            midLongitude = midLongitude,
            midLatitude = midLatitude,
            midIssuerLocation = midIssuerLocation,
            endLocation = order.endPoint!!.issuerLocation,
            endLocationDtl = order.endPoint!!.locationDtl,
            endLongitude = "${order.endPoint!!.longitude}",
            endLatitude = "${order.endPoint!!.latitude}",
            endIssuerLocation = order.endPoint!!.issuerLocation,
            tunnel = order.tunnel,
            orderType = order.orderType,
            taxiType = order.taxiType,
            carType = order.carType,
            stations = order.stations,
            priceSpec = order.priceSpec,
            amount = order.amount,
            surcharges = order.surcharges,
            minAmount = order.minAmount,
            remarkTag = order.remarkTag,
            reserveTime = order.reserveTime,
            returnTrip = order.returnTrip,
            remarkPayMethod = order.remarkPayMethod,
            remark = order.remark,
            orderRange = order.orderRange,
            ) }
    }

    // The loading dialog is cancelled before the status is examined, so it closes on success and
    // on every error branch.
    activity.loadingDialog.cancel()

    when (response.status) {
        "1" -> {
            // LocalBroadcastManager delivers this action only to receivers registered inside this
            // app process.
            val sendIntent = Intent("com.symetro.passenger.clear.send.order.info")
            LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(sendIntent)

            val resultHashMap = response.jsonResult as Map<String, Any>

            // A string template renders a missing TradeNO as the text "null", not as a null extra.
            val tradeNo = "${resultHashMap["TradeNO"]}"

            val mIntent = Intent(activity.context, WaitDriverActivity::class.java)
            mIntent.putExtra("para_order_detail", tradeNo)
            // The confirm screen finishes after the waiting screen starts, so pressing back there
            // does not return to the confirmed order.
            activity.startActivity(mIntent)
            activity.finish()
        }

        "309", "2" -> {
            // When activity.context is null this branch does nothing at all, so the socket stays
            // open and the stored preferences are kept.
            val context = activity.context
            if (context != null) {
                OrderSocket.instance.disconnect(true)
                // clear() removes every key in that preferences file, and apply() writes the
                // change to disk asynchronously.
                context.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                val description = context.getString(R.string.logout)
                // This branch and the "312"/"311" branch differ only in the message: token_invalid
                // here, account_lock there.
                AlertHelper.showConfirmDialog(
                        context,
                        description,
                        context.getString(R.string.token_invalid),
                        false,
                        "",
                        LoginRedirectAction(context),
                        "",
                        null)
            }
        }

        "312", "311" -> {
            val context = activity.context
            if (context != null) {
                OrderSocket.instance.disconnect(true)
                context.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                val description = context.getString(R.string.logout)
                AlertHelper.showConfirmDialog(
                        context,
                        description,
                        context.getString(R.string.account_lock),
                        false,
                        "",
                        LoginRedirectAction(context),
                        "",
                        null)
            }
        }

        "8888" -> {
            // The server's errorMsg is shown word for word, with an empty title and no listener.
            val context = activity.context
            if (context != null) {
                AlertHelper.showConfirmDialog(context,
                        "",
                        response.errorMsg,
                        false,
                        "",
                        null,
                        "",
                        null)
            }
        }

        else -> {
            // Error code "42" builds its message from the "BookMinTime" setting. Confirming the
            // dialog calls showReserveTimePicker.
            if (response.errorCode == "42") {
                // The lookup uses activity.context directly, without the null check that the other
                // branches make.
                val sysSetting = SysSettingDao(activity.context).queryById("BookMinTime")
                // Ten is the fallback when the "BookMinTime" row or its value is missing. A stored
                // value of "30" gives min = 30, and that number is formatted into must_min_time.
                var min = 10

                if (sysSetting != null && sysSetting.settingValue != null) {
                    min = sysSetting.settingValue!!.toInt()
                }

                val str = String.format(
                        activity.context!!.getString(R.string.must_min_time), min)

                AlertHelper.showConfirmDialog(
                        activity.context,
                        "",
                        str,
                        false,
                        activity.getString(R.string.sure), object : CustomDialog.ConfirmListener {
                    override fun onConfirm() {
                        OrderConfirmActivity.showReserveTimePicker(activity)
                    }
                })
            } else {
                // Pick a message for the point or time the server rejected
                var resultMessage = activity.getString(R.string.order_failed)
                // errorCode picks the message. Any of "5"–"10" means the start point, "11"–"16"
                // the end point, "29"–"34" the mid point, and "41" the booking time. Any other
                // code, for example "20", keeps the generic order_failed text.
                when (response.errorCode) {
                    "5", "6", "7", "8", "9", "10" -> resultMessage = activity.getString(R.string.order_failed_start_point_invalid)
                    "11", "12", "13", "14", "15", "16" -> resultMessage =
                            activity.getString(R.string.order_failed_end_point_invalid)
                    "29", "30", "31", "32", "33", "34" -> resultMessage = activity.getString(R.string.order_failed_mid_point_invalid)
                    "41" -> resultMessage =
                            activity.getString(R.string.order_failed_appointtime_invalid)
                }

                // A null context skips the dialog, so the failure then passes silently.
                val context = activity.context
                if (context != null) {
                    AlertHelper.showConfirmDialog(context,
                            "",
                            resultMessage,
                            false,
                            "",
                            null,
                            "",
                            null)
                }
            }
        }
    }
}
