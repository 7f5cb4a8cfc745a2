/*
 * Finishes the end-trip activity on any click of the view it is attached to.
 */
package app.order.confirm

import android.view.View
import com.symetro.passenger.ui.order.EndTripActivity

class EndTripFinishListener(private val activity: EndTripActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
