/*
 * Wires the OK button of the custom picker layout to commit the current selection, which triggers
 * the select listener, and then close the picker.
 */
package app.util

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import com.symetro.passenger.R

class PickerLayoutHandler(private val picker: DateTimePicker) : CustomListener {
    override fun customLayout(v: View) {
        v.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            picker.pickerView?.returnData()
            picker.pickerView?.dismiss()
        }
    }
}
