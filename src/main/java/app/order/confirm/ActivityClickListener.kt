/*
 * Shared click handler for the order confirm screen; each instance is fixed to one action when it
 * is built, and any action other than 0 or 1 does nothing.
 */
package app.order.confirm

import android.view.View
import com.symetro.passenger.ui.order.OrderConfirmActivity

/**
 * OrderConfirmActivity 点击监听器: action 0 closes the screen, 1 opens the reserve-time picker.
 */
class ActivityClickListener(private val action: Int, private val activity: OrderConfirmActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> OrderConfirmActivity.showReserveTimePicker(activity)
        }
    }
}
