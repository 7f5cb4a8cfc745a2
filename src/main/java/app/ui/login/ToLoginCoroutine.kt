/*
 * Runs a phone-and-password login by calling the API on the IO dispatcher and then handling the
 * response. On success, the parsed ClsUser and the phone are saved, and MainActivity is started
 * before the login activity finishes. Every failure path shows a confirm dialog instead. The
 * activity's loadingDialog is dismissed once the call returns, whatever the outcome.
 */
package app.ui.login

import android.content.Intent
import android.widget.Toast
import app.network.ApiMethods
import app.network.login
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.ui.login.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToLoginCoroutine(private val activity: LoginActivity, private val phone: String, private val password: String) {

    /**
     * This must be called from a coroutine; after withContext returns, execution resumes on the
     * caller's dispatcher, so the UI work below runs there.
     */
    suspend operator fun invoke() {
        val response = withContext(Dispatchers.IO) {
            ApiMethods.apiCall {
                // The credentials, Device_Type 2 and notifyToken are sent twice: once inside a map
                // whose keys are kept in natural order, and again as separate arguments.
                login(
                    "",
                    "sm6et4Nqin0XtBUKad6jzA==",
                    sortedMapOf(
                        "Passenger_ID" to "",
                        "Passenger_Token" to "sm6et4Nqin0XtBUKad6jzA==",
                        "Tel" to phone,
                        "Password" to password,
                        "Device_Type" to 2,
                        "Device_Token" to activity.notifyToken
                    ),
                    phone,
                    password,
                    2,
                    activity.notifyToken,
                )
            }
        }
        // The dialog is dismissed before branching, so it closes on the success, parse-failure and
        // error paths alike.
        activity.loadingDialog.dismiss()
        if (response.isSucceed) {
            try {
                // A null result and any thrown exception both end in the same login_failed dialog.
                val user = JsonConverter.convertValue(response.jsonResult, ClsUser::class.java)
                if (user != null) {
                    Toast.makeText(KTApplication.getInstance(), R.string.login_succeed, Toast.LENGTH_SHORT).show()
                    // 保存用户
                    SharedPrefs("KT_Keeper_User").put(user)
                    // 记住号码
                    SharedPrefs("KT_Remember_Phone").put(phone)
                    // The activity's checkFlag is forwarded as the "check" extra, and finish()
                    // then removes the login screen from the back stack.
                    val intent = Intent(activity.getContext(), MainActivity::class.java)
                    intent.putExtra("check", activity.checkFlag)
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    // If getContext() returns null, no dialog is shown.
                    activity.getContext()?.let { AlertHelper.showConfirmDialog(it, "", activity.getString(R.string.login_failed), false, "", null, "", null) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.getContext()?.let { AlertHelper.showConfirmDialog(it, "", activity.getString(R.string.login_failed), false, "", null, "", null) }
            }
        } else {
            // The server's errorMsg is kept only when status is "8888". Otherwise errorCode picks
            // a local string: "6" gives error_account_or_password, "4" gives phone_un_exist, and
            // anything else gives login_failed.
            var msg = response.errorMsg
            if (response.status != "8888") {
                msg = when (response.errorCode) {
                    "6" -> activity.getString(R.string.error_account_or_password)
                    "4" -> activity.getString(R.string.phone_un_exist)
                    else -> activity.getString(R.string.login_failed)
                }
            }
            activity.getContext()?.let { AlertHelper.showConfirmDialog(it, "", msg, false, "", null, "", null) }
        }
    }
}
