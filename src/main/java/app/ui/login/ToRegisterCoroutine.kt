/*
 * Registers a new passenger account and, on success, stores the returned user and phone and
 * restarts into the main screen. The loading dialog wraps a single register request on the IO
 * dispatcher. The response JSON is mapped to a user object, and every failure path ends in a
 * confirm dialog whose text depends on status and error code.
 */
package app.ui.login

import android.content.Intent
import android.widget.Toast
import app.network.ApiMethods
import app.network.register
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.login.RegisterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 注册
 */
class ToRegisterCoroutine(
    private val activity: RegisterActivity,
    private val phone: String,
    private val password: String,
    private val nickName: String,
    private val gender: String,
    private val verificationCode: String
) {
    suspend fun run() {
        activity.loadingDialog.showMessageResId(R.string.register_ing)
        // A sorted map orders the fields by key; it is passed to register together with the same
        // values as separate arguments.
        val parameters = sortedMapOf<String, Any>(
            "Passenger_Token" to "sm6et4Nqin0XtBUKad6jzA==",
            "Tel" to phone,
            "Password" to password,
            "NickName" to nickName,
            "Gender" to gender,
            "VerificationCode" to verificationCode,
            "Device_Type" to 2,
            "Device_Token" to activity.notifyToken
        )
        // apiCall wraps the register call; its result supplies isSucceed, status, errorCode,
        // errorMsg and jsonResult for the branches below.
        val response = withContext(Dispatchers.IO) {
            ApiMethods.apiCall {
                register(
                    "sm6et4Nqin0XtBUKad6jzA==", parameters,
                    phone, nickName, gender, password,
                    verificationCode, 2, activity.notifyToken
                )
            }
        }
        activity.loadingDialog.dismiss()
        if (response.isSucceed) {
            try {
                val user = JsonConverter.convertValue(
                    response.jsonResult,
                    ClsUser::class.java
                )
                // A null conversion result skips this block and falls through to the failure
                // dialog below instead of throwing.
                user?.let {
                    Toast.makeText(
                        KTApplication.getInstance(),
                        R.string.success_register, Toast.LENGTH_SHORT
                    )
                        .show()
                    SharedPrefs("KT_Keeper_User").put(user)
                    SharedPrefs("KT_Remember_Phone").put(phone)
                    val intent = Intent(activity.context, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK clears the current task, so the main screen starts
                    // as its only activity and Back cannot return to registration.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                    activity.finish()
                    // Returning here skips the failure dialog that follows the let block.
                    return
                }
                val failedMessage = activity.getString(R.string.failed_register)
                activity.context?.let {
                    AlertHelper.showConfirmDialog(
                        it,
                        "", failedMessage, false, "",
                        null, "", null
                    )
                }
            } catch (e: Exception) {
                // A conversion exception gets the same generic failure dialog as a null user.
                e.printStackTrace()
                val failedMessage = activity.getString(R.string.failed_register)
                activity.context?.let {
                    AlertHelper.showConfirmDialog(
                        it,
                        "", failedMessage, false, "",
                        null, "", null
                    )
                }
            }
        } else {
            // For example, errorCode "10" with any status other than "8888" shows the wrong-code
            // message, while status "8888" always shows the server's errorMsg whatever the
            // errorCode.
            val message = if (response.status != "8888") {
                when (response.errorCode) {
                    "9" -> activity.getString(R.string.phone_exist)
                    "10" -> activity.getString(R.string.input_identify_code_error)
                    "11" -> activity.getString(R.string.input_identify_code_invalid)
                    else -> activity.getString(R.string.failed_register)
                }
            } else {
                response.errorMsg
            }
            activity.context?.let {
                AlertHelper.showConfirmDialog(
                    it,
                    "", message, false, "",
                    null, "", null
                )
            }
        }
    }
}
