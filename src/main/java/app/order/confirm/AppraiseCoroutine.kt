/*
 * Sends an order's star rating and comment on the IO dispatcher while a loading dialog is shown,
 * then acts on the returned status. Success marks the rated row and closes the rating window. Two
 * groups of codes disconnect the order socket, clear the stored user preferences and show a logout
 * dialog. Any other code shows a toast.
 */
package app.order.confirm

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.OrderListActivity
import app.order.socket.OrderSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appraiseCoroutine(activity: OrderListActivity, star: Int, comment: String, tradeNo: String) {
    activity.loadingDialog.showMessage(activity.getString(R.string.loading))
    val result = withContext(Dispatchers.IO) {
        ApiMethods.orderComment(star, comment, tradeNo)
    }
    activity.loadingDialog.dismiss()
    when (result.status) {
        "1" -> {
            Toast.makeText(KTApplication.getInstance(), R.string.appraise_success, Toast.LENGTH_SHORT).show()
            // An appraiseIndex of -1 skips the row update; any other value must be a valid index
            // into recordList.
            if (activity.appraiseIndex != -1) {
                activity.recordList[activity.appraiseIndex].isComment = true
                activity.adapter.notifyDataSetChanged()
            }
            activity.appraiseWindow.dismiss()
        }
        "2", "309" -> {
            activity.context?.apply {
                OrderSocket.instance.disconnect(true)
                // These steps run only when the activity's context is non-null, and the socket is
                // disconnected before the saved user data is cleared.
                getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                AlertHelper.showConfirmDialog(this, getString(R.string.logout), getString(R.string.token_invalid), false, "", LoginRedirectAction(this), "", null)
            }
        }
        "311", "312" -> activity.context?.apply {
            OrderSocket.instance.disconnect(true)
            getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
            AlertHelper.showConfirmDialog(this, getString(R.string.logout), getString(R.string.account_lock), false, "", LoginRedirectAction(this), "", null)
        }
        else -> {
            var errorMsg = result.errorMsg
            // Status 8888 keeps the server's errorMsg. Every other unlisted status replaces it:
            // errorCode 3 picks order_not_exist and anything else picks appraise_failed.
            if (result.status != "8888") {
                errorMsg = when (result.errorCode) {
                    "3" -> activity.getString(R.string.order_not_exist)
                    else -> activity.getString(R.string.appraise_failed)
                }
            }
            Toast.makeText(KTApplication.getInstance(), errorMsg, Toast.LENGTH_SHORT).show()
        }
    }
}
