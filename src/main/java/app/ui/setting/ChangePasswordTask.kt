/*
 * Asks the server to change the stored passenger's password and turns the reply's status into
 * feedback on the ChangePwdActivity. The request runs on Dispatchers.IO while the loading dialog
 * is up, and the dialog is dismissed before any result is shown. Status 0 shows an alert, 1 shows
 * a toast and finishes, 2, 309, 311 and 312 wipe the saved user preferences and offer a login
 * redirect, and 8888 shows the server's own message.
 */
package app.ui.setting

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.setting.ChangePwdActivity
import app.network.ApiMethods
import app.network.updatePassword
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChangePwdActivity.changePassword(oldPassword : String, newPassword : String) {
    this.loadingDialog.show(R.string.changing)
    val changePwdResult = withContext(Dispatchers.IO) {
        val memberId = ApiMethods.getPassengerId()
        val token = ApiMethods.getPassengerToken()
        // sortedMapOf orders keys by String comparison, so they iterate as OldPassword,
        // Passenger_ID, Passenger_Token, Password whatever order they are written in.
        val postData = sortedMapOf<String, Any>(
                "Passenger_ID" to memberId,
                "Passenger_Token" to token,
                "OldPassword" to oldPassword,
                "Password" to newPassword
        )
        // The id, token and passwords reach updatePassword both inside postData and as separate
        // arguments, and apiCall's return value becomes changePwdResult.
        ApiMethods.apiCall { updatePassword(
                memberId,
                token,
                postData,
                oldPassword,
                newPassword
        ) }
    }
    this.loadingDialog.dismiss()
    // Any status not listed below leaves the screen open with no message.
    when (changePwdResult.status) {
        "0" -> {
            // 修改密碼失敗
            val message: Int = when (changePwdResult.errorCode) {
                "3" -> R.string.old_pwd_error
                else -> R.string.modify_fail
            }
            // With a null context no alert appears, and since the dialog is not cancelable it
            // closes only through its button.
            this.context?.let {
                AlertDialog.Builder(it)
                        .setTitle(R.string.message)
                        .setMessage(message)
                        .setPositiveButton(R.string.sure, null)
                        .setCancelable(false)
                        .create()
                        .show()
            }
        }
        "1" -> {
            // 修改密碼成功
            Toast.makeText(KTApplication.getInstance(), R.string.modify_success, Toast.LENGTH_SHORT)
                    .show()
            // The toast is built on the application instance, so it still shows after this screen
            // finishes.
            this.finish()
        }
        "2", "309" -> {
            // Token 失效
            this.context?.let {
                // Every entry in KT_Keeper_User is cleared before the dialog appears, so the
                // stored user data is gone even if the dialog is never answered.
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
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
            // 會員功能被鎖
            this.context?.let {
                // Same wipe and redirect as for statuses 2 and 309; only the message differs.
                KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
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
        "8888" -> {
            // 顯示伺服器回傳的錯誤訊息
            AlertHelper.showAlert(this.context, changePwdResult.errorMsg)
        }
    }
}
