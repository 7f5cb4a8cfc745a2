/*
 * Requests an SMS verification code for a new phone number and reacts to the result in the calling
 * coroutine. After the IO call it either marks the code as sent, starts the activity's countdown
 * and disables the send button, or clears the session on logout statuses, or shows an error
 * dialog.
 */
package app.profile.member

import android.widget.TextView
import android.widget.Toast
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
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

class SendCodeCoroutine(
    private val activity: ChangePhoneActivity,
    private val phone: String
) {
    suspend operator fun invoke() {
        activity.loadingDialog.show(R.string.sending)

        // The passenger token is read and the code request made off the main thread.
        val data = withContext(Dispatchers.IO) {
            ApiMethods.sendVerificationCode(3, phone, ApiMethods.getPassengerToken())
        }

        activity.loadingDialog.dismiss()
        when (data.status) {
            "1" -> {
                Toast.makeText(KTApplication.getInstance(), R.string.success_send_code, Toast.LENGTH_SHORT).show()
                // Only a "1" status sets codeSent; failures leave its previous value.
                activity.codeSent = true
                // Start the resend countdown
                activity.countdownHandler.sendEmptyMessageDelayed(999, 0L)
                // If the view is not found, the safe call skips it and the button stays enabled.
                activity.findViewById<TextView>(ViewIds.tvSendCode)?.apply { isEnabled = false }
            }
            "311", "312" -> {
                // With no activity context the logout steps are skipped entirely, leaving the
                // socket connected and the user stored.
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
                // Status 8888 shows the server message; errorCode "3" maps to phone_exist, and
                // anything else to failed_send_code.
                val msg = when {
                    data.status == "8888" -> data.errorMsg
                    data.errorCode == "3" -> activity.getString(R.string.phone_exist)
                    else -> activity.getString(R.string.failed_send_code)
                }
                // Errors use a confirm dialog with an empty title and no action, and nothing is
                // shown if the context is null.
                activity.context?.let { ctx ->
                    AlertHelper.showConfirmDialog(ctx, "", msg, false, "", null, "", null)
                }
            }
        }
    }
}
