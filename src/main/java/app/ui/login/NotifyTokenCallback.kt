/*
 * Stores a received notification token on the RegisterActivity and also persists it through a
 * SharedPrefs built with NOTIFY_TOKEN.
 */
package app.ui.login

import app.util.SharedPrefs
import com.symetro.passenger.ui.login.RegisterActivity

class NotifyTokenCallback(private val activity: RegisterActivity) : (String) -> Unit {

    override fun invoke(token: String) {
        activity.notifyToken = token
        SharedPrefs("NOTIFY_TOKEN").put(token)
    }
}
