/*
 * Changes the passenger's bound phone number: it shows a loading dialog, sends the request on the
 * IO dispatcher, then branches on the returned status. Success updates the cached user's tel and
 * closes with RESULT_OK; two groups of codes log the user out with different messages; others show
 * an alert. Call it from a main-thread coroutine, since it touches views both before and after the
 * switch.
 */
package app.profile.member

import android.app.Activity
import android.widget.Toast
import app.network.ApiMethods
import app.network.editBoundTel
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.profile.ChangePhoneActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RebindPhoneCoroutine(
    private val activity: ChangePhoneActivity,
    private val phone: String,
    private val password: String,
    private val smsCode: String
) {
    suspend operator fun invoke() {
        activity.loadingDialog.show(R.string.loading)

        // Credentials are read and the request is made off the main thread; only the response
        // returns to the caller's context.
        val data = withContext(Dispatchers.IO) {
            val passengerId = ApiMethods.getPassengerId()
            val passengerToken = ApiMethods.getPassengerToken()
            // sortedMapOf keeps keys in alphabetical order, so they iterate as Passenger_ID,
            // Passenger_Token, Password, SMSCode, Tel.
            val params = sortedMapOf<String, Any>(
                "Passenger_ID" to passengerId,
                "Passenger_Token" to passengerToken,
                "Tel" to phone,
                "Password" to password,
                "SMSCode" to smsCode
            )
            ApiMethods.apiCall { editBoundTel(passengerId, passengerToken, params, phone, password, smsCode) }
        }

        activity.loadingDialog.dismiss()
        when (data.status) {
            "1" -> {
                Toast.makeText(KTApplication.getInstance(), activity.getString(R.string.change_succeed), Toast.LENGTH_SHORT).show()
                // The cached user is updated only if one is stored; with none, the new number is
                // not saved locally.
                val user: ClsUser? = SharedPrefs("KT_Keeper_User").get(null)
                if (user != null) {
                    user.tel = phone
                    SharedPrefs("KT_Keeper_User").put(user)
                }
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            "311", "312" -> {
                // If the activity has no context, nothing in this block runs, so the socket stays
                // connected and the stored user is kept.
                activity.context?.let { ctx ->
                    // Session is no longer valid: mark logged out and clear the stored user
                    OrderSocket.instance.disconnect(true)
                    SharedPrefs("KT_Keeper_User").put(null as? ClsUser)
                    AlertHelper.showConfirmDialog(ctx, ctx.getString(R.string.logout), ctx.getString(R.string.account_lock), false, "", LoginRedirectAction(ctx), "", null)
                }
            }
            "2", "309" -> {
                activity.context?.let { ctx ->
                    OrderSocket.instance.disconnect(true)
                    SharedPrefs("KT_Keeper_User").put(null as? ClsUser)
                    AlertHelper.showConfirmDialog(ctx, ctx.getString(R.string.logout), ctx.getString(R.string.token_invalid), false, "", LoginRedirectAction(ctx), "", null)
                }
            }
            else -> {
                // Status 8888 shows the server's own message; otherwise errorCode picks a local
                // string, e.g. status "0" with errorCode "5" gives pwd_error.
                val msg = when {
                    data.status == "8888" -> data.errorMsg
                    data.errorCode == "3" -> activity.getString(R.string.input_identify_code_error)
                    data.errorCode == "4" -> activity.getString(R.string.input_identify_code_invalid)
                    data.errorCode == "5" -> activity.getString(R.string.pwd_error)
                    else -> activity.getString(R.string.change_failed)
                }
                AlertHelper.showAlert(activity.context, msg)
            }
        }
    }
}
