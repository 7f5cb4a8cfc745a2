/*
 * Closes the remark selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectRemarkActivity

class RemarkBackClickListener(private val activity: SelectRemarkActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
