/*
 * Closes the other-options selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectOthersActivity

class OthersBackClickListener(private val activity: SelectOthersActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
