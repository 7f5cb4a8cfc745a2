/*
 * Refreshes the stored user's profile from the server. It fetches member info on the IO
 * dispatcher, and on status "1" copies nickname, gender, logo and phone into the saved user. It
 * then saves that user back and has the activity redisplay the profile.
 */
package app.map.nearby

import app.util.JsonConverter
import app.util.SharedPrefs
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.ApiMethods

class MemberInfoTask(private val activity: MainActivity) {

    suspend fun run() {
        var user: ClsUser?
        val result = withContext(Dispatchers.IO) { ApiMethods.getMemberInfo() }
        if (result.status == "1") {
            // If no user is stored, or the response cannot be converted, nothing is saved or
            // shown.
            user = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null)
            JsonConverter.convertValue(result.jsonResult, ClsUser::class.java)?.let { result ->
                user?.let {
                    it.nickName = result.nickName
                    it.gender = result.gender
                    it.logo = result.logo
                    it.tel = result.tel
                    SharedPrefs("KT_Keeper_User").put(it)
                    activity.showUserProfile()
                }
            }
        }
    }
}
