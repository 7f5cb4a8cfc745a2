/*
 * Finishes the phone-change activity whenever the view it is attached to is clicked.
 */
package app.profile.member

import android.view.View
import com.symetro.passenger.ui.profile.ChangePhoneActivity

class CloseClickListener(private val activity: ChangePhoneActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
