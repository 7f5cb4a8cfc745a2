/*
 * Sends a resend request for the end-trip screen's order and routes on the reply status. The
 * loading text and the closeOrder flag both depend on whether the order's cancelType is 4. The
 * request runs on the IO dispatcher, and the dialog is dismissed before any branch runs. On status
 * "1" it broadcasts a local order-status change, opens the waiting screen when a new trade number
 * comes back, and finishes. Session statuses tear down the socket and the stored user. All other
 * statuses show one dialog whose message comes from errorCode.
 */
package app.order.confirm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.EndTripActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import app.db.SysSettingDao
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resends the current order. changeImmediate goes to the API unchanged, and the reply chooses the next
 * screen or dialog.
 */
class ResendOrderCoroutine(
    private val activity: EndTripActivity,
    private val changeImmediate: Int
) {
    suspend fun invoke() {
        // CancelType 4 picks the resend wording here and the closeOrder flag below, so both checks
        // must stay in step.
        if (activity.order?.cancelType==4) {
            activity.loadingDialog.showMessageResId(R.string.resend_ordering)
        } else {
            activity.loadingDialog.showMessageResId(R.string.order_sending)
        }

        val r = withContext(Dispatchers.IO) {
            // cancelType 4 sends closeOrder 1, and any other value sends 0. The order must not be
            // null, because the next line asserts it.
            val closeOrder = if (activity.order?.cancelType==4) 1 else 0
            ApiMethods.resendOrder(activity.order!!.tradeNO, changeImmediate, closeOrder)
        }

        activity.loadingDialog.dismiss()

        when (r.status) {
            "1" -> {
                try {
                    // Local receivers of this action get orderDetailId with operate type 7. The
                    // broadcast is sent before the trade number is checked, so it goes out even
                    // when no waiting screen follows.
                    val intentOrderStatus = Intent("com.symetro.passenger.change_order_status")
                    intentOrderStatus.putExtra("para_order_detail", activity.orderDetailId)
                    intentOrderStatus.putExtra("para_operate_type", 7)
                    LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(
                        intentOrderStatus
                    )

                    // If the result is not a map, the cast throws; the catch below logs it, and
                    // finish still runs without opening the waiting screen.
                    val resultMap = r.jsonResult as Map<String, String>
                    val strTradeNO = resultMap["TradeNO"] ?: ""
                    if (strTradeNO.isNotEmpty()) {
                        //Start the interface
                        val waitingIntent = Intent(
                            activity.context,
                            WaitDriverActivity::class.java
                        )
                        waitingIntent.putExtra("para_order_detail", strTradeNO)
                        // Here para_order_detail carries the new trade number, while the broadcast
                        // above puts orderDetailId under the same key.
                        waitingIntent.putExtra("para_order_detail_flag", 1)
                        activity.startActivity(waitingIntent)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // This call sits outside the try, so the end-trip screen closes on status "1" even
                // when broadcasting or launching throws.
                activity.finish()
            }
            "2", "309" -> {
                activity.context?.let {
                    // Closes the socket and clears the saved user before the dialog whose action
                    // redirects to login.
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(it,
                        it.getString(R.string.logout), it.getString(R.string.token_invalid),
                        false, "", LoginRedirectAction(it), "", null)
                }

            }
            "311", "312" -> {
                // Same teardown order as the "2"/"309" branch, but the dialog shows account_lock
                // instead of token_invalid.
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(it,
                        it.getString(R.string.logout), it.getString(R.string.account_lock),
                        false, "", LoginRedirectAction(it), "", null)
                }

            }
            else -> {
                var errorMsg = r.errorMsg
                // Status "8888" keeps the server's errorMsg as it is; every other status replaces
                // it based on errorCode.
                if (r.status != "8888") {
                    when (r.errorCode) {
                        "3" -> errorMsg = activity.getString(R.string.error_order_not_exist)
                        "4" -> errorMsg =
                            activity.getString(R.string.error_order_not_belong_to_member)
                        "5" -> errorMsg = activity.getString(R.string.error_order_status_not_cancel)
                        "6" -> errorMsg = activity.getString(R.string.error_order_appointment)
                        //Real-time reservation interception
                        "7" -> errorMsg = activity.context.getString(R.string.must_min_current_time)
                        //Pre-order intercept reservation
                        "42" -> {
                            // BookMinTime is read as whole minutes and defaults to 10 when the row
                            // or value is missing. A stored "15" formats must_min_time with 15,
                            // and a non-integer value makes toInt throw.
                            val minReserveMinutes = SysSettingDao(activity.context).queryById("BookMinTime")?.settingValue?.toInt() ?: 10
                            errorMsg = activity.context.getString(R.string.must_min_time).format(minReserveMinutes)
                        }
                        else -> {
                            // Unlisted codes fall back on cancelType, so the wording matches the
                            // loading text chosen at the start.
                            errorMsg = if (activity.order?.cancelType==4) {
                                activity.getString(R.string.error_resend_order)
                            } else {
                                activity.getString(R.string.order_failed)
                            }
                        }
                    }
                }

                activity.context?.let {
                    // The dialog has no title and no action attached, and this branch does not
                    // finish the activity.
                    AlertHelper.showConfirmDialog(it, "", errorMsg,
                        false, "", null, "", null)
                }
            }
        }
    }
}
