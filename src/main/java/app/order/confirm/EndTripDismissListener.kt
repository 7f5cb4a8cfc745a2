/*
 * Calls EndTripActivity.hideBackground whenever the popup window this listener is attached to is
 * dismissed.
 */
package app.order.confirm

import android.widget.PopupWindow
import com.symetro.passenger.ui.order.EndTripActivity

class EndTripDismissListener(private val activity: EndTripActivity) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        EndTripActivity.hideBackground(activity)
    }
}
