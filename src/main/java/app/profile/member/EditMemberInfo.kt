/*
 * Saves the nickname, gender and logo name from the personal screen to the server and applies the
 * outcome. The request runs on the IO dispatcher behind a saving dialog. On status "1" the
 * in-memory user is updated, written back through SharedPrefs, and the activity finishes with
 * RESULT_OK. The token-invalid and account-lock statuses disconnect the order socket, clear the
 * stored user and route to login. Any other status shows an alert.
 */
package app.profile.member

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
import app.network.editMemberInfo
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.profile.PersonalActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * sex is sent as Gender and stored as user.gender. An empty imageName is still sent as Logo, but
 * on success it leaves the cached logo unchanged.
 */
suspend fun PersonalActivity.editMemberInfo(sex: String, imageName: String) {
    loadingDialog.show(R.string.saving)

    // Only the status, errorCode and errorMsg of the returned result are read below.
    val apiResult = withContext(Dispatchers.IO) {
        with(ApiMethods) {
            val nickName = findViewById<EditText>(ViewIds.edtNick).text.toString().trim()
            val id = getPassengerId()
            val token = getPassengerToken()

            // The parameter map is sorted by key, giving the order Gender, Logo, NickName,
            // Passenger_ID, Passenger_Token. The same id, token and values are also passed as
            // separate arguments.
            apiCall {
                    editMemberInfo(
                            id,
                            token,
                            mapOf<String, Any>(
                                    Pair("Passenger_ID", id),
                                    Pair("Passenger_Token", token),
                                    Pair("NickName", nickName),
                                    Pair("Gender", sex),
                                    Pair("Logo", imageName)
                            ).toSortedMap(),
                            nickName,
                            sex,
                            imageName
                    )
            }
        }
    }

    // The dialog is closed before branching, so every outcome, including the alerts, runs without
    // it.
    loadingDialog.dismiss()

    // 檢查回應內容
    when (apiResult.status) {
        "1" -> {
            val succeedMessage = getString(R.string.save_succeed)

            // The toast is built with the application instance rather than this activity, which
            // finishes a few lines later.
            Toast.makeText(KTApplication.getInstance(), succeedMessage, Toast.LENGTH_SHORT).show()

            // If user is null, the server save has still succeeded, but nothing is updated or
            // persisted locally.
            user?.let {
                if (imageName.isNotEmpty()) {
                    it.logo = imageName
                }

                // The nickname is read again from the field here rather than reused from the IO
                // block.
                val nickName = findViewById<EditText>(ViewIds.edtNick).text.toString().trim()

                it.nickName = nickName
                it.gender = sex

                // Persisting the updated user keeps the stored copy in step with the server for
                // later screens.
                SharedPrefs("KT_Keeper_User").put(it)
            }

            // The result must be set before finish() so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK)

            finish()
        }
        "2", "309" -> {
            // Log out: drop the socket, clear the stored user and send the user back to login
            context?.let {
                // The socket is disconnected before the stored user is cleared and the login
                // prompt is shown.
                OrderSocket.instance.disconnect(true)
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                AlertHelper.showConfirmDialog(
                        it,
                        it.getString(R.string.logout),
                        it.getString(R.string.token_invalid),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                )
            }
        }
        "311", "312" -> {
            // These are the same logout steps as the branch above; only the dialog message differs
            // (account_lock instead of token_invalid).
            context?.let {
                OrderSocket.instance.disconnect(true)
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                AlertHelper.showConfirmDialog(
                        it,
                        it.getString(R.string.logout),
                        it.getString(R.string.account_lock),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                )
            }
        }
        else -> {
            // Status "8888" shows the server's own errorMsg. Error code "5" asks for a nickname.
            // Anything else gets the generic save-failed text; for example, status "0" with
            // errorCode "5" shows pls_input_nickname.
            val errorMessage = if (apiResult.status == "8888") {
                apiResult.errorMsg
            }
            else if (apiResult.errorCode == "5") {
                getString(R.string.pls_input_nickname)
            }
            else {
                getString(R.string.save_failed)
            }

            AlertHelper.showAlert(context, errorMessage)
        }
    }
}
