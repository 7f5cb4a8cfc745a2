/*
 * Coroutine step that asks the server to send a registration verification code, then either starts
 * the resend countdown or shows why sending failed.
 */
package app.ui.login

import android.widget.TextView
import android.widget.Toast
import app.network.ApiMethods
import app.util.AlertHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.login.RegisterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegisterSendCodeCoroutine(private val activity: RegisterActivity, private val phone: String) {

    suspend operator fun invoke() {
        // The loading dialog shows the sending text until the reply arrives.
        activity.loadingDialog.show(R.string.sending)
        val response = withContext(Dispatchers.IO) {
            ApiMethods.sendVerificationCode(4, phone, "sm6et4Nqin0XtBUKad6jzA==")
        }
        // The dialog is dismissed before branching, so both outcomes leave it closed.
        activity.loadingDialog.dismiss()

        if (response.isSucceed) {
            Toast.makeText(KTApplication.getInstance(), R.string.success_send_code, Toast.LENGTH_SHORT).show()
            // Message 999 with no delay starts the countdown at once. Disabling the button blocks
            // repeat sends.
            activity.countdownHandler.sendEmptyMessageDelayed(999, 0)
            activity.findViewById<TextView>(R.id.tvSendCode).let {
                it.isEnabled = false
            }
        } else {
            var msg = response.errorMsg
            // Status "8888" keeps the server's message. Codes "3" and "5" both mean the phone is
            // already registered.
            if (response.status != "8888") {
                // Here errorCode picks the text, not status: with any status but "8888", errorCode
                // "5" gives phone_exist and errorCode "9" gives failed_send_code.
                msg = when (response.errorCode) {
                    "3", "5" -> activity.getString(R.string.phone_exist)
                    else -> activity.getString(R.string.failed_send_code)
                }
            }
            activity.getContext()?.let { AlertHelper.showConfirmDialog(it, "", msg, false, "", null, "", null) }
        }
    }
}
