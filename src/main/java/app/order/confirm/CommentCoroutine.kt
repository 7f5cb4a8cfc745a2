/*
 * Sends a star rating and comment for an order and then acts on the server status. The loading
 * dialog is shown before the IO call and dismissed after it. Success updates the order and the
 * trip screen, sends a local broadcast and closes the rating popup. Session or lock codes log the
 * user out, and every other status shows a toast.
 */
package app.order.confirm

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.EndTripActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.order.socket.OrderSocket

/**
 * 评论
 */
class CommentCoroutine(private val activity: EndTripActivity, private val starRating: Int,
                       private val commentText: String) {

    suspend fun run() {
        activity.loadingDialog.showMessage(activity.getString(R.string.loading))
        // Only the request runs on Dispatchers.IO; withContext resumes on the caller's dispatcher,
        // so the view updates below run on the thread that called run.
        val response = withContext(Dispatchers.IO) {
            ApiMethods.orderComment(starRating, commentText,
                activity.orderDetailId)
        }
        activity.loadingDialog.dismiss()
        // Status "1" is success; "2"/"309" and "311"/"312" both end the session and differ only in
        // the message shown.
        when (response.status) {
            "1" -> {
                Toast.makeText(
                    KTApplication.getInstance(),
                    R.string.appraise_success, Toast.LENGTH_SHORT
                )
                    .show()
                activity.order!!.isComment = true
                var visibility: Int
                activity.findViewById<TextView>(R.id.tvToAppraise).also {
                    visibility = View.GONE
                    it.visibility = visibility
                }
                activity.findViewById<TextView>(R.id.tvStatus)
                    .text = activity.getText(R.string.finish_trip)
                activity.order!!.serviceComment = activity.evaluateText
                activity.order!!.serviceStar = activity.evaluateStar
                visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.tvToAppraise).visibility = visibility
                activity.findViewById<TextView>(R.id.tvLookOverAppraise)
                    .visibility = View.VISIBLE
                // The action name, the extra keys and the value 6 must match what receivers of
                // this local broadcast expect; it carries the order detail id so they can act on
                // that order.
                val intent = Intent("com.symetro.passenger.change_order_status")
                intent.putExtra("para_order_detail", activity.orderDetailId)
                intent.putExtra("para_operate_type", 6)
                LocalBroadcastManager.getInstance(
                    KTApplication.getInstance())
                    .sendBroadcast(intent)
                activity.evaluatePopup.dismiss()
            }
            "2", "309" -> {
                // If the activity has no context, nothing happens here: the socket stays
                // connected, the preferences are kept and no dialog appears.
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    // The order socket is disconnected and the stored user preferences are wiped
                    // before the user is asked to log in again.
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    val logoutMsg = it.getString(R.string.logout)
                    val resId = R.string.token_invalid
                    val message = it.getString(resId)
                    AlertHelper.showConfirmDialog(
                        it, logoutMsg, message, false,
                        "", LoginRedirectAction(it), "", null
                    )
                }
            }
            "311", "312" -> {
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    val logoutMsg = it.getString(R.string.logout)
                    val resId = R.string.account_lock
                    val message = it.getString(resId)
                    AlertHelper.showConfirmDialog(
                        it, logoutMsg, message, false,
                        "", LoginRedirectAction(it), "", null
                    )
                }
            }
            else -> {
                var message = response.errorMsg
                // Status "8888" keeps the server's errorMsg; any other failure shows a local
                // string, with errorCode "3" mapped to the order-not-exist text.
                if (response.status != "8888") {
                    message = if (response.errorCode == "3") {
                        activity.getString(R.string.order_not_exist)
                    } else {
                        activity.getString(R.string.appraise_failed)
                    }
                }
                Toast.makeText(KTApplication.getInstance(), message, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

}
