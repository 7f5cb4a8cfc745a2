/*
 * Uploads the cropped profile image as multipart form data. On success, it passes the returned
 * file name and the gender currently shown to PersonalActivity.saveProfile, which continues while
 * the uploading dialog stays open. The token-invalid and account-lock statuses close the dialog,
 * disconnect the order socket, clear stored user data and route to login. Other statuses close the
 * dialog and show a save-failed alert.
 */
package app.profile.member

import android.content.Context
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
import app.network.uploadUserImg
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.profile.PersonalActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun PersonalActivity.uploadUserImg() {
    // The failure and logout branches dismiss this dialog here; on success it is left showing
    // while saveProfile runs.
    loadingDialog.show(R.string.uploading)

    val apiResult = withContext(Dispatchers.IO) {
        with(ApiMethods) {
            // This requires cropFile to be set before the call; if it is null, the !! throws on
            // the IO dispatcher.
            val file = cropFile!!
            val id = getPassengerId()
            val token = getPassengerToken()
            // Only the id and token are sent as sorted parameters; the image travels in the
            // multipart part.
            val params = mapOf<String, Any>(
                    Pair("Passenger_ID", id),
                    Pair("Passenger_Token", token)
            ).toSortedMap()

            // 建立 RequestBody 物件，將裁剪後的檔案放進去
            val cropFileRequestBody = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            // The form field is File, the file name sent is always pic1 whatever the cropped file
            // is called, and the media type is image/jpg.
            val multipart = MultipartBody.Part.createFormData("File", "pic1", cropFileRequestBody)

            apiCall {
                    uploadUserImg(
                            id,
                            token,
                            params,
                            multipart
                    )
            }
        }
    }

    // 檢查回應內容
    when (apiResult.status) {
        "1" -> {
            // jsonResult must be a Map or the cast throws. If the FileName key is absent, toString
            // on null yields the text "null".
            val fileName = ((apiResult.jsonResult as Map<*, *>)["FileName"]).toString()

            val genderText = findViewById<TextView>(ViewIds.tvGender).text
            // The label shown in tvGender is mapped back to a code: the male label gives "M", the
            // female label gives "F", and any other text gives an empty string.
            val gender = when (genderText) {
                getString(R.string.gender_male) -> {
                    "M"
                }
                getString(R.string.gender_female) -> {
                    "F"
                }
                else -> {
                    ""
                }
            }

            // The gender is passed along so the follow-up save sends the current gender together
            // with the new logo name.
            PersonalActivity.saveProfile(this, fileName, gender)
        }
        "2", "309" -> {
            // Log out: drop the socket, clear the stored user and send the user back to login
            loadingDialog.dismiss()
            // Nothing in this block runs when context is null, though the dialog has already been
            // dismissed.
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
            // The dialog is dismissed here because, unlike the success path, no follow-up call
            // will close it.
            loadingDialog.dismiss()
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
            // Every other status, including any server message, gets the same generic save-failed
            // text.
            loadingDialog.dismiss()
            AlertHelper.showAlert(context, getString(R.string.save_failed))
        }
    }
}
