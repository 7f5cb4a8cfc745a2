/*
 * On click, finishes the forgot-password activity without setting a result first.
 */
package app.ui.login

import android.view.View
import com.symetro.passenger.ui.login.ForgetPswActivity

class ForgetPswCloseListener(private val activity: ForgetPswActivity) : View.OnClickListener{
    override fun onClick(v: View?) {
        activity.finish()
    }
}
