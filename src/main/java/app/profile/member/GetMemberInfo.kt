/*
 * Fetches the member profile from the server and merges it into the locally stored user. The call
 * runs on the IO dispatcher behind a loading dialog. On status "1" four fields from the response
 * overwrite the stored ClsUser, which is saved and assigned to the activity's user. refreshProfile
 * is then called whether or not the merge happened. The logout statuses clear stored data and
 * route to login, and other statuses only refresh the screen.
 */
package app.profile.member

import android.content.Context
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.LoginRedirectAction
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.profile.PersonalActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PersonalActivity.getMemberInfo() {
    loadingDialog.show(R.string.loading)

    val apiResult = withContext(Dispatchers.IO) {
        ApiMethods.getMemberInfo()
    }

    loadingDialog.dismiss()

    when (apiResult.status) {
        "1" -> {
            // The stored user is the base of the merge. Only nickName, gender, logo and tel are
            // taken from the response, so all other stored fields keep their values.
            val oldUser: ClsUser? = SharedPrefs("KT_Keeper_User").get(null)

            val newUser = JsonConverter.convertValue(apiResult.jsonResult, ClsUser::class.java)
            // If either user is null, the store and user are left untouched, but the profile is
            // still refreshed below.
            if (oldUser != null && newUser != null) {
                oldUser.nickName = newUser.nickName
                oldUser.gender = newUser.gender
                oldUser.logo = newUser.logo
                oldUser.tel = newUser.tel

                SharedPrefs("KT_Keeper_User").put(oldUser)

                // Assigning user makes the merged record the one that later edits, such as
                // editMemberInfo, update.
                user = oldUser
            }

            // The profile is redrawn from whatever user now holds.
            PersonalActivity.refreshProfile(this)
        }
        "2", "309" -> {
            // Log out: drop the socket, clear the stored user and send the user back to login
            context?.let {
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
            // Statuses other than the logout ones show no message. The screen is simply redrawn
            // with the data already held.
            PersonalActivity.refreshProfile(this)
        }
    }
}
