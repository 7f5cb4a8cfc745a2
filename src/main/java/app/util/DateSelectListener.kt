/*
 * Keeps the date-time picker from resting on a time earlier than now plus the minimum booking
 * lead. When the day column is on today, the selection is rebuilt as a string and parsed, and a
 * time that is too early moves the picker to the earliest allowed time.
 */
package app.util

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateSelectListener(private val picker: DateTimePicker) : OnOptionsSelectChangeListener {

    override fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int) {
        // Index 0 of the day column is today, because the picker builds its day list starting from
        // the current date.
        if (options1 == 0) {
            // 是当天
            val afterDate = Calendar.getInstance()
            afterDate.add(Calendar.MINUTE, picker.bookMinMinutes)

            val selectDateString = picker.formatSelection(options1, options2, options3)
            val selectDate = Calendar.getInstance()
            val parsedDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(selectDateString)

            if (parsedDate != null) {
                selectDate.time = parsedDate

                if (selectDate.time < afterDate.time) {
                    // 当前时间加最短预约时间: its own day, which is tomorrow shortly before midnight.
                    picker.selectCalendar(afterDate)
                }
            }
        }
    }
}
