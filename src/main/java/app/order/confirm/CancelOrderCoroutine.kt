/*
 * Runs one cancel request as a suspend step. The loading text is shown in the caller's coroutine
 * context, the request runs on the IO dispatcher, and the dialog is dismissed before the reply's
 * status picks a branch. The activity's orderDetail must be set beforehand, because it is read
 * with a non-null assertion. Statuses "2"/"309" and "311"/"312" close the order socket and wipe
 * the stored user before a login-redirect dialog appears.
 */
package app.order.confirm

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.OrderCancelActivity
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cancels the order with the given reason and remark and reports the outcome on the cancel screen.
 */
class CancelOrderCoroutine(
    private val activity: OrderCancelActivity,
    private val reason: String,
    private val remark: String
) {
    suspend fun invoke() {
        activity.loadingDialog.showMessageResId(R.string.cancel_handling)

        // Only the request moves to IO; withContext resumes in the caller's context, so the dialog
        // and activity calls after it run there too.
        val r = withContext(Dispatchers.IO) {
            ApiMethods.cancelOrder(activity.orderDetail!!, reason, remark)
        }

        activity.loadingDialog.dismiss()

        when (r.status) {
            "0" -> {
                // Status "0" picks a message by errorCode. Codes "3", "4" and "5" get their own
                // strings, so errorCode "9" shows failed_cancel_order.
                val description =  when (r.errorCode) {
                    "3" -> activity.getString(R.string.order_not_exist)
                    "4" -> activity.getString(R.string.error_order_member_invalid)
                    "5" -> activity.getString(R.string.error_order_status_invalid1)
                    else -> activity.getString(R.string.failed_cancel_order)
                }
                OrderCancelActivity.showCancelConfirm(activity, description)
            }
            "1" -> {
                val data = Intent()
                // The result Intent carries no extras; the caller receives only RESULT_OK.
                activity.setResult(Activity.RESULT_OK, data)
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
            else -> OrderCancelActivity.showCancelConfirm(activity, r.errorMsg)
        }
    }
}
