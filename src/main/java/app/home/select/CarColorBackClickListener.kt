/*
 * Closes the car colour selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectCarColorActivity

class CarColorBackClickListener(private val activity: SelectCarColorActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
