/*
 * Stores the chosen appointment time on the confirm screen and shows it in tvAppointTime,
 * reformatted with the yyyy-MM-dd HH:mm pattern.
 */
package app.order.confirm

import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.util.DateFormatter
import com.symetro.passenger.ui.order.OrderConfirmActivity

class AppointTimeSetter(private val activity: OrderConfirmActivity) : (String) -> Unit {
    override fun invoke(selectedTime: String) {
        activity.reserveTime = selectedTime
        activity.findViewById<TextView>(ViewIds.tvAppointTime).text = DateFormatter.formatDate(selectedTime, "yyyy-MM-dd HH:mm")
    }
}
