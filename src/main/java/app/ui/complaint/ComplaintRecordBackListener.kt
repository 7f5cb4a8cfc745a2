/*
 * Closes the complaint record activity when its back view is clicked.
 */
package app.ui.complaint

import android.view.View
import com.symetro.passenger.ui.complaint.ComplaintRecordActivity

class ComplaintRecordBackListener(private val activity: ComplaintRecordActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
