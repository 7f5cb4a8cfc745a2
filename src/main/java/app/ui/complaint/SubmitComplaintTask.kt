/*
 * Coroutine step that submits a complaint and reacts to the reply. The caller launches it on the
 * screen's scope. It shows the loading dialog, reads the credentials and sends the request off the
 * main thread, then, back on the main thread, dismisses the dialog and branches on the status.
 * Session failures end the login, while every other failure leaves the screen open for another
 * try.
 */
package app.ui.complaint

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.network.complainOrder
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.complaint.ComplaintActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the complaint on the order the screen was opened for (its para_order_detail trade number),
 * then closes the screen, shows a logout dialog, or shows an error, depending on response.status.
 */
class SubmitComplaintTask(
    private val activity: ComplaintActivity,
    private val complaintType: Int,
    private val content: String
) {

    suspend operator fun invoke() {
        activity.loadingDialog.show(R.string.loading)
        val response = withContext(Dispatchers.IO) {
            val passengerId = ApiMethods.getPassengerId()
            val passengerToken = ApiMethods.getPassengerToken()
            // When the screen has no order number, the request still goes out with an empty
            // TradeNO.
            val tradeNo = activity.paraOrderDetail ?: ""
            // The signature covers exactly the fields sent with the request.
            val params = sortedMapOf<String, Any>(
                "Passenger_ID" to passengerId,
                "Passenger_Token" to passengerToken,
                "ComplaintType" to complaintType,
                "Comment" to content,
                "TradeNO" to tradeNo
            )
            // params is a sorted map, so its keys run in string order: Comment, ComplaintType,
            // Passenger_ID, Passenger_Token, TradeNO; the same values are also passed one by one.
            ApiMethods.apiCall {
                complainOrder(passengerId, passengerToken, params, complaintType, content, tradeNo)
            }
        }
        // The dialog is dismissed before any branch runs, so no outcome leaves it showing.
        activity.loadingDialog.dismiss()
        when (response.status) {
            "1" -> {
                // The application context keeps the toast alive after the screen finishes on the
                // next line.
                Toast.makeText(KTApplication.getInstance(), R.string.complaint_success, Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            "2", "309" -> {
                activity.context?.let {
                    // Closing the socket and clearing the saved user data logs the user out before
                    // the dialog appears; confirming the dialog runs LoginRedirectAction.
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        it, it.getString(R.string.logout), it.getString(R.string.token_invalid), false,
                        "", LoginRedirectAction(it), "", null
                    )
                }
            }
            "311", "312" -> {
                // Same logout sequence as above; only the message differs.
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        it, it.getString(R.string.logout), it.getString(R.string.account_lock), false,
                        "", LoginRedirectAction(it), "", null
                    )
                }
            }
            else -> {
                // Only "8888" shows the server's own errorMsg; all others show generic text.
                val message = if (response.status == "8888") {
                    response.errorMsg
                } else {
                    activity.getString(R.string.complaint_failed)
                }
                AlertHelper.showAlert(activity.context, message)
            }
        }
    }
}
