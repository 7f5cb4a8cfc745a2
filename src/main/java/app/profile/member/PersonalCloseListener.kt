/*
 * Back handler for the profile screen; the caller receives whatever result the screen set before
 * this point.
 */
package app.profile.member

import android.view.View
import com.symetro.passenger.ui.profile.PersonalActivity

/**
 * Closes the profile screen without setting a result itself.
 */
class PersonalCloseListener(private val activity: PersonalActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
