/*
 * Resends an order through ApiMethods and turns the server reply into one of three outcomes: a
 * refresh broadcast carrying the new order number, a forced logout, or a cancel broadcast followed
 * by a toast. The OrderSocket passed in supplies the loading dialog, which invoke shows before the
 * request and closes after it. On both logout paths the shared socket is disconnected and the
 * stored user preferences are wiped. invoke must run in a coroutine, and only the network call
 * itself is moved to the IO dispatcher.
 */
package app.order.socket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.edit
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsDriver
import app.db.SysSettingDao
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResendOrderTask(
    private val socketManager: OrderSocket,
    private val orderId: String,
    private val changeImmediate: Int,
    private val activity: Activity,
    private val driver: ClsDriver?
) {

    suspend operator fun invoke() {
        socketManager.loadingDialog?.showMessageResId(R.string.order_sending)
        // The request runs on the IO dispatcher, and invoke resumes on the caller's context, so
        // the dialog, broadcast and toast calls below stay where invoke was started.
        val result = withContext(Dispatchers.IO) {
            ApiMethods.resendOrder(orderId, changeImmediate, 1)
        }
        socketManager.loadingDialog?.dismiss()
        // The app-wide socket keeps no hold on the activity once its dialog is closed.
        socketManager.loadingDialog = null

        // Statuses 1, 2, 309, 311 and 312 each return from their branch, so the cancel broadcast
        // and toast further down are reached only for any other status.
        when (result.status) {
            "1" -> {
                // A reply whose jsonResult is not a string map ends quietly, because the cast
                // failure is only printed. A map without TradeNO gives an empty number, which
                // sends nothing.
                try {
                    @Suppress("UNCHECKED_CAST")
                    val map = result.jsonResult as Map<String, String>
                    val newOrderId = map["TradeNO"] ?: ""
                    if (newOrderId.isNotEmpty()) {
                        // Receivers get the old order id, the new TradeNO and status 1, which is
                        // enough to replace the order they hold with the resent one.
                        val intent = Intent("com.symetro.passenger.refreshorder")
                        intent.putExtra("para_order", orderId)
                        intent.putExtra("para_order_id_new", newOrderId)
                        intent.putExtra("para_order_status", 1)
                        androidx.localbroadcastmanager.content.LocalBroadcastManager
                            .getInstance(KTApplication.getInstance())
                            .sendBroadcast(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }

            "2", "309" -> {
                // Status 2 or 309 means the login token is no longer accepted. The socket is
                // dropped and the user preferences are cleared before the dialog sends the user to
                // log in again.
                OrderSocket.instance.disconnect(true)
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE)
                    .edit { clear() }
                AlertHelper.showConfirmDialog(
                    activity,
                    activity.getString(R.string.logout),
                    activity.getString(R.string.token_invalid),
                    showCancel = false,
                    confirmText = "",
                    confirmListener = LoginRedirectAction(activity),
                    cancelText = ""
                )
                return
            }

            "311", "312" -> {
                // Status 311 or 312 takes the same logout path, and only the dialog text differs:
                // it reports a locked account.
                OrderSocket.instance.disconnect(true)
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE)
                    .edit { clear() }
                AlertHelper.showConfirmDialog(
                    activity,
                    activity.getString(R.string.logout),
                    activity.getString(R.string.account_lock),
                    showCancel = false,
                    confirmText = "",
                    confirmListener = LoginRedirectAction(activity),
                    cancelText = ""
                )
                return
            }
        }

        // Cancel order broadcast for other status
        socketManager.sendCancelBroadcast(driver, orderId, 1)

        // Status 8888 shows the server's own errorMsg. Any other status maps errorCode to a local
        // string, and unknown codes fall back to order_failed.
        val msg = if (result.status == "8888") {
            result.errorMsg
        } else {
            when (result.errorCode) {
                "3" -> activity.getString(R.string.error_order_not_exist)
                "4" -> activity.getString(R.string.error_order_not_belong_to_member)
                "5" -> activity.getString(R.string.error_order_status_not_cancel)
                "6" -> activity.getString(R.string.error_order_appointment)
                "7" -> activity.getString(R.string.must_min_current_time)
                "42" -> {
                    // BookMinTime is read from the local settings table and falls back to 10 when
                    // the row or its value is missing. For example, a stored value of 15 gives the
                    // must_min_time text formatted with 15.
                    val minTime = SysSettingDao(activity).queryById("BookMinTime")?.settingValue?.toInt() ?: 10
                    String.format(activity.getString(R.string.must_min_time), minTime)
                }
                else -> activity.getString(R.string.order_failed)
            }
        }

        // The toast is built on the application context, not on the activity.
        Toast.makeText(KTApplication.getInstance(), msg, Toast.LENGTH_LONG).show()
    }
}
