/*
 * Click handler for the complaint screen's back control; it finishes the screen and nothing more.
 */
package app.ui.complaint

import android.view.View
import com.symetro.passenger.ui.complaint.ComplaintActivity

/**
 * Closes the complaint screen when back is tapped.
 */
class CloseClickListener(private val activity: ComplaintActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
