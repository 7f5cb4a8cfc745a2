/*
 * Closes the car type selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectCarTypeActivity

class CarTypeBackClickListener(private val activity: SelectCarTypeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
