/*
 * Cancels the current order of a WaitDriverActivity through the API and reacts to the returned
 * status. The request runs on the IO dispatcher, and the UI work after it runs back on the
 * caller's dispatcher. Status "1" shows a toast, records the order result and closes the screen.
 * Statuses "2"/"309" and "311"/"312" disconnect the order socket, wipe the stored user preferences
 * and show a logout dialog that leads to login. Any other status shows an error dialog.
 */
package app.order.confirm

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.WaitDriverActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.order.socket.OrderSocket

// 取消订单协程
suspend fun WaitDriverActivity.cancelOrderCoroutine2() {
    // withContext suspends the caller until the request returns, so r is always set before any
    // branch below runs.
    val r = withContext(Dispatchers.IO) {
        ApiMethods.cancelOrder(tradeNO, "", "")
    }
    if (r.status == "1") {
        try {
            Toast.makeText(KTApplication.getInstance(), R.string.cancel_success, Toast.LENGTH_SHORT).show()
            finishOrderWithResult()
        } catch (e: Exception) { e.printStackTrace(); finishOrderWithResult() }
        finish()
    } else if (r.status == "2" || r.status == "309") {
        // If context is null, nothing is shown and nothing is cleared.
        context?.let {
            OrderSocket.instance.disconnect(true)
            // clear() empties the whole KT_Keeper_User preferences file, and apply() writes it
            // asynchronously.
            it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
            AlertHelper.showConfirmDialog(it, it.getString(R.string.logout), it.getString(R.string.token_invalid), false, "", LoginRedirectAction(it), "", null)
        }
    } else if (r.status == "311" || r.status == "312") {
        context?.let {
            OrderSocket.instance.disconnect(true)
            it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
            AlertHelper.showConfirmDialog(it, it.getString(R.string.logout), it.getString(R.string.account_lock), false, "", LoginRedirectAction(it), "", null)
        }
    } else {
        // For example, status "0" with errorCode "4" shows error_order_member_invalid, while
        // status "8888" shows the server's errorMsg as it is.
        val msg = if (r.status != "8888") when (r.errorCode) {
            "3" -> getString(R.string.order_not_exist)
            "4" -> getString(R.string.error_order_member_invalid)
            "5" -> getString(R.string.error_order_status_invalid1)
            else -> getString(R.string.failed_cancel_order)
        } else r.errorMsg
        context?.let { AlertHelper.showConfirmDialog(it, "", msg, false, "", null, "", null) }
    }
}
