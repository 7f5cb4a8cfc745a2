/*
 * Closes the take-range selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectTakeRange

class TakeRangeBackClickListener(private val activity: SelectTakeRange) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
