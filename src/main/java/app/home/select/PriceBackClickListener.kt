/*
 * Closes the price selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectPriceActivity

class PriceBackClickListener(private val activity: SelectPriceActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
