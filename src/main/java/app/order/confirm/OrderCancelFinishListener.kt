/*
 * Finishes the order-cancel activity on a click, ignoring which view was clicked.
 */
package app.order.confirm

import android.view.View
import com.symetro.passenger.ui.order.OrderCancelActivity

class OrderCancelFinishListener(private val activity: OrderCancelActivity) : View.OnClickListener {
    override fun onClick(p0: View) {
        activity.finish()
    }
}
