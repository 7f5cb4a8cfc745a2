/*
 * Receives the notification token, stores it on the login activity and in shared preferences, then
 * starts the login coroutine in the activity's scope.
 */
package app.ui.login

import com.symetro.passenger.ui.login.LoginActivity
import app.util.SharedPrefs
import kotlinx.coroutines.launch

class LoginTokenCallback(private val activity: LoginActivity, private val phone:String, private val password:String) : (String) -> Unit{
    override fun invoke(notifyToken: String) {
        activity.notifyToken = notifyToken
        SharedPrefs("NOTIFY_TOKEN").put(notifyToken)
        activity.launch {
            ToLoginCoroutine(activity,phone,password)()
        }
    }
}
