/*
 * Resets a password using a phone number, an SMS code and a new password. The request runs on the
 * IO dispatcher, and then the activity's loading dialog is dismissed. The outcome either closes
 * the screen with RESULT_OK or shows an alert.
 */
package app.ui.login

import android.app.Activity
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.login.ForgetPswActivity
import app.network.ApiMethods
import app.network.forgetPsw
import app.util.AlertHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForgetPswCoroutine(private val activity: ForgetPswActivity, private val phone:String, private val smsCode:String, private val password:String) {
    suspend fun run(){
        val result = withContext(Dispatchers.IO){
            val param = sortedMapOf<String, Any>("Passenger_ID" to "", "Passenger_Token" to "sm4of9Jmsk5UcIOWft8bhP==", "Tel" to phone, "Password" to password,"SMSCode" to smsCode)
            ApiMethods.apiCall { forgetPsw("", "sm4of9Jmsk5UcIOWft8bhP==", param, phone,smsCode,password) }
        }
        activity.loadingDialog.dismiss()
        // Status "1" is success; the toast uses the application context, so it is not tied to the
        // activity that is about to finish.
        if(result.status == "1"){
            val change_succeed = activity.getString(R.string.change_succeed)
            Toast.makeText(KTApplication.getInstance(), change_succeed, Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }else{
            var msg = result.errorMsg
            // Status "8888" keeps the server's own errorMsg; any other failure maps errorCode, so
            // for example "5" gives the invalid-code text and unknown codes give the generic
            // failure text.
            if(result.status != "8888"){
                msg = when (result.errorCode) {
                    "4" -> activity.getString(R.string.input_identify_code_error)
                    "5" -> activity.getString(R.string.input_identify_code_invalid)
                    else -> activity.getString(R.string.change_failed)
                }
            }
            AlertHelper.showAlert(activity.context, msg)
        }
    }
}
