package app.util

import android.view.View
import android.widget.TextView
import com.symetro.passenger.R

class PickerLayoutHandler(private val picker: DateTimePicker) : g.c.a.h.a {
    override fun a(v: View) {
        // The OK button in view_pick_date runs both calls, in this order.
        v.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            picker.pickerView?.f()
            picker.pickerView?.a()
        }
    }
}
