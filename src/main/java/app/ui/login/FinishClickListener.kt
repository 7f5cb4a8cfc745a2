/*
 * Click handler that finishes the supplied RegisterActivity on every click, ignoring the clicked
 * view.
 */
package app.ui.login

import android.view.View
import com.symetro.passenger.ui.login.RegisterActivity

class FinishClickListener(private val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
