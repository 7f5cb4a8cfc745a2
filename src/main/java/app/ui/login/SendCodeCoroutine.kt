/*
 * Requests an SMS verification code for the forgot-password screen. It shows a loading dialog,
 * calls the API on the IO dispatcher, dismisses the dialog and then branches on the returned
 * status. Success starts the activity's countdown and disables the send button; token and lock
 * statuses sign the user out; other failures show an alert.
 */
package app.ui.login

import android.widget.TextView
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.login.ForgetPswActivity
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.util.SharedPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendCodeCoroutine(private val activity: ForgetPswActivity, private val phone:String) {
    suspend fun run(){
        activity.loadingDialog.show(R.string.sending)
        val sendCodeResult = withContext(Dispatchers.IO) {
            ApiMethods.sendVerificationCode(1, phone, ApiMethods.getPassengerToken())
        }
        activity.loadingDialog.dismiss()
        val context = activity.context
        when (sendCodeResult.status) {
            "1" -> {
                Toast.makeText(KTApplication.getInstance(), R.string.success_send_code, Toast.LENGTH_SHORT).show()
                // Message 999 with zero delay starts the activity's countdown handler right away.
                activity.countdownHandler.sendEmptyMessageDelayed(999, 0)
                activity.findViewById<TextView>(ViewIds.tvSendCode).apply {
                    isEnabled = false
                }
            }
            "2", "309" -> {
                // Statuses "2" and "309" end the session: the order socket is disconnected, the
                // saved user is cleared and the dialog gets a LoginRedirectAction; nothing is done
                // if the activity has no context.
                if(context != null){
                    OrderSocket.instance.disconnect(true)
                    SharedPrefs("KT_Keeper_User").clear()
                    val title = context.getString(R.string.logout)
                    val message = context.getString(R.string.token_invalid)
                    AlertHelper.showConfirmDialog(context, title, message, false, "", LoginRedirectAction(context),
                            "", null)
                }
            }
            "311", "312" -> {
                // Same sign-out steps as above, but with the account-lock message.
                if(context != null){
                    OrderSocket.instance.disconnect(true)
                    SharedPrefs("KT_Keeper_User").clear()
                    val title = context.getString(R.string.logout)
                    val message = context.getString(R.string.account_lock)
                    AlertHelper.showConfirmDialog(context, title, message, false, "", LoginRedirectAction(context),
                            "", null)
                }
            }
            else -> {
                var msg = sendCodeResult.errorMsg
                // As with the password reset, "8888" keeps the server text; errorCode "4" shows
                // the unknown-phone message and any other code shows the send-failed text.
                if(sendCodeResult.status != "8888"){
                    msg = if(sendCodeResult.errorCode == "4"){
                        activity.getString(R.string.phone_un_exist)
                    }else{
                        activity.getString(R.string.failed_send_code)
                    }
                }
                if(context != null){
                    AlertHelper.showConfirmDialog(context,"", msg, false,"",null,"",null)
                }
            }
        }
    }
}
