/*
 * Logs the passenger out by sending a logout request on Dispatchers.IO while the loading dialog is
 * shown. It then clears the stored user preferences and restarts at LoginActivity. apiCall's
 * result is discarded, so the local logout happens whatever status the server returns.
 */
package app.ui.setting

import android.content.Context
import android.content.Intent
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.login.LoginActivity
import com.symetro.passenger.ui.setting.SettingActivity
import app.network.ApiMethods
import app.network.logout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.logoutTask() {
    this.loadingDialog.show(R.string.logging_out)
    withContext(Dispatchers.IO) {
        val memberId = ApiMethods.getPassengerId()
        val token = ApiMethods.getPassengerToken()
        val postData = sortedMapOf<String, Any>(
                "Passenger_ID" to memberId,
                "Passenger_Token" to token,
                "DeviceType" to 2
        )
        ApiMethods.apiCall { logout(
                memberId,
                token,
                postData,
                2
        ) }
    }
    this.loadingDialog.dismiss()
    KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()
    val intent = Intent(this.context, LoginActivity::class.java)
    // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so pressing
    // back cannot return to the settings screen.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    this.startActivity(intent)
}
