/*
 * Converts the confirmed picker indices into a date-time string and posts it to the main thread
 * for the callback that show stored.
 */
package app.util

import android.os.Handler
import android.os.Looper
import android.view.View
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class PickerSelectListener(private val picker: DateTimePicker) : OnOptionsSelectListener {
    override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
        if (picker.onDatePicked != null) {
            Handler(Looper.getMainLooper()).post {
                picker.onDatePicked!!.invoke(picker.formatSelection(options1, option2, options3))
            }
        }
    }
}
