/*
 * Builds and drives a three-column day, hour and minute picker for a booking time within the next
 * seven days. The constructor fills the day lists and the hour and minute labels, wires the
 * library picker to this package's select, change and layout handlers, and preselects a default
 * time. formatSelection maps picker indices to a yyyy-MM-dd HH:mm string, and selectCalendar maps
 * a Calendar back to indices. show reads the minimum lead from settings before showing the picker
 * and stores the callback that PickerSelectListener later invokes.
 */
package app.util

import android.content.Context
import android.view.ViewGroup
import app.db.SysSettingDao
import com.bigkoo.pickerview.configure.PickerOptions
import com.bigkoo.pickerview.view.OptionsPickerView
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateTimePicker(val context: Context) {

    /**
     * dateList and dayLabelList are parallel: index i holds the yyyy-MM-dd key and the display
     * label for today plus i days.
     */
    val dateList = ArrayList<String>()
    val dayLabelList = ArrayList<String>()
    val hourList = ArrayList<String>()
    val minuteList = ArrayList<String>()
    var pickerView: OptionsPickerView<String>? = null
    var onDatePicked: ((String) -> Unit)? = null
    /**
     * Minimum lead in minutes before a bookable time; the constructor's default selection uses
     * this initial value, since show only overwrites it later.
     */
    var bookMinMinutes = 10

    init {
        for (day in 0..6) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, day)

            val dayString =
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.timeInMillis)
            var dateString = ""
            val month = (calendar.get(Calendar.MONTH) + 1).toString()
            val date = calendar.get(Calendar.DATE).toString()
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is mapped to the matching
            // Chinese weekday character.
            var week = calendar.get(Calendar.DAY_OF_WEEK).toString()

            week = when (week) {
                "1" -> "天"
                "2" -> "一"
                "3" -> "二"
                "4" -> "三"
                "5" -> "四"
                "6" -> "五"
                "7" -> "六"
                else -> week
            }

            dateString += month + "月" + date + "日" + " " + "星期" + week

            dateList.add(dayString)
            dayLabelList.add(dateString)
        }

        // Single-digit hours use a separate resource format; the list index equals the hour, which
        // formatSelection and selectCalendar rely on.
        for (hour in 0..23) {
            if (hour < 10) {
                hourList.add(context.getString(R.string.formatter_hour1, hour))
            } else {
                hourList.add(context.getString(R.string.formatter_hour, hour))
            }
        }

        for (minute in 0..59) {
            if (minute < 10) {
                minuteList.add(context.getString(R.string.formatter_minute1, minute))
            } else {
                minuteList.add(context.getString(R.string.formatter_minute, minute))
            }
        }

        val activity = KTApplication.getInstance().getTopActivity()

        val pickerSelectListener = PickerSelectListener(this)

        val pickerOptions = PickerOptions(PickerOptions.TYPE_PICKER_OPTIONS)
        pickerOptions.context = context
        pickerOptions.optionsSelectListener = pickerSelectListener
        pickerOptions.optionsSelectChangeListener = DateSelectListener(this)
        pickerOptions.itemsVisibleCount = 5
        pickerOptions.cyclic1 = false
        pickerOptions.cyclic2 = true
        pickerOptions.cyclic3 = true
        pickerOptions.layoutRes = R.layout.view_pick_date
        pickerOptions.customListener = PickerLayoutHandler(this)
        pickerOptions.dividerColor = 0
        pickerOptions.lineSpacingMultiplier = 1.8f
        pickerOptions.textSizeContent = 20
        // Attaches the picker to the content view of the current top activity, or to null when no
        // activity is on top.
        pickerOptions.decorView = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)

        val optionsPicker = OptionsPickerView<String>(pickerOptions)
        pickerView = optionsPicker

        // 三列：日期、小时、分钟
        optionsPicker.setNPicker(dayLabelList, hourList, minuteList)

        // Must run after pickerView is set, otherwise selectCalendar finds no picker and the
        // default is lost.
        selectDefaultTime()
    }

    /**
     * Indices are used directly as hour and minute values and padded to two digits; for example
     * (1, 9, 5) gives tomorrow's date plus 09:05, and dayIndex must lie within the seven dateList
     * entries.
     */
    fun formatSelection(dayIndex:Int,hourIndex: Int, minuteIndex: Int): String {
        var hour = "00"
        var minute = "00"

        if (hourIndex < 10) {
            if (hourIndex == 0) {
                hour = "00"
            } else {
                hour = "0" + hourIndex.toString()
            }
        } else {
            hour = hourIndex.toString()
        }

        if (minuteIndex < 10) {
            if (minuteIndex == 0) {
                minute = "00"
            } else {
                minute = "0" + minuteIndex.toString()
            }
        } else {
            minute = minuteIndex.toString()
        }
        return dateList[dayIndex] + " " + hour + ":" + minute

    }

    fun selectDateTime(dateString: String) {
        // 開車時間默認時間
        val startDate = Calendar.getInstance()

        val selectDate = Calendar.getInstance()
        val parsedDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(dateString) ?: return
        selectDate.time = parsedDate

        val afterDate = Calendar.getInstance()
        afterDate.add(Calendar.MINUTE, bookMinMinutes)

        // A time not later than now plus the lead is clamped to that earliest time, so an outdated
        // saved time reopens at the earliest allowed slot.
        if (selectDate.time > afterDate.time) {
            // 設定後的時間
            startDate.time = selectDate.time
        } else {
            // 當前時間加最短預約時間
            startDate.time = afterDate.time
        }

        selectCalendar(startDate)
    }

    fun selectDefaultTime() {
        val startDate = Calendar.getInstance()
        // 當前時間加最短預約時間再加10分鐘
        startDate.add(Calendar.MINUTE, bookMinMinutes + 10)

        selectCalendar(startDate)
    }

    fun selectCalendar(startTime: Calendar) {
        var daySelection = 0
        var hourSelection = 0
        var minuteSelection = 0
        // A date outside the seven listed days finds no match, so the day column stays on today
        // while hour and minute still come from startTime.
        for (dayIndex in dateList.indices) {
            if (dateList[dayIndex] == SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startTime.time)) {
                daySelection = dayIndex
                break
            }
        }
        // The list index equals the hour or minute value, whatever the labels' language.
        hourSelection = startTime.get(Calendar.HOUR_OF_DAY)
        minuteSelection = startTime.get(Calendar.MINUTE)

        pickerView?.let {
            it.setSelectOptions(daySelection, hourSelection, minuteSelection)
        }
    }

    fun show(onDatePicked: ((String) -> Unit)) {
        // Uses the stored setting plus one, so a stored 30 gives 31 and a missing row gives 11; a
        // non-numeric value throws from toInt.
        bookMinMinutes = SysSettingDao(context).queryById("BookMinTime")?.settingValue?.toInt() ?: 10
        bookMinMinutes += 1

        // Stored for PickerSelectListener, which reads it when the user confirms a selection.
        this.onDatePicked = onDatePicked

        // 显示选择器
        pickerView?.let {
            it.show()
        }
    }

}
