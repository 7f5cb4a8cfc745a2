/*
 * Stores the chosen appointment time string on the activity and shows it in the appointment-time
 * text view, passed through DateFormatter.formatDate with the "yyyy-MM-dd HH:mm" pattern.
 */
package app.map.nearby

import android.widget.TextView
import com.symetro.passenger.ui.MainActivity
import app.util.DateFormatter
import com.symetro.passenger.R.id as ViewIds

class AppointmentTimeSetter(val activity: MainActivity): (String) -> Unit {
    override fun invoke(it: String) {
        activity.appointmentTime = it
        activity.findViewById<TextView>(ViewIds.tvAppointmentTime).let { tv ->
            tv.text = DateFormatter.formatDate(it, "yyyy-MM-dd HH:mm")
        }
    }
}
