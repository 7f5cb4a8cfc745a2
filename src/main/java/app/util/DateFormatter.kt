/*
 * Turns timestamps into display strings. formatDuration measures the time from a parsed start
 * string to an epoch-millisecond end and shows it as zero-padded H:MM:SS. formatDate renders a
 * date string relative to the current date. Each call creates its own SimpleDateFormat instances,
 * so the object keeps no shared state, and format simply delegates to formatDate.
 */
package app.util

import android.annotation.SuppressLint
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    @SuppressLint("SimpleDateFormat")
    fun formatDuration(startTime: String, endTime: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val sessionTime = simpleDateFormat.parse(startTime)
        val now = Date(endTime)

        // Whole elapsed seconds, truncated; for example 3725 seconds gives hour 1, minute 2 and
        // second 5 below, so the result is 01:02:05.
        val seconds = ((now.time - sessionTime.time) / 1000).toInt()

        var hour = 0
        var minute = 0
        var second = 0

        // At one hour or more, the remainder after whole hours is split into minutes and seconds;
        // a remainder under 60 leaves minute at 0.
        if (seconds >= 3600) {
            hour = seconds / 3600

            val temp = seconds % 3600
            if (temp != 0) {
                if (temp >= 60) {
                    minute = temp / 60
                    second = temp % 60
                } else {
                    second = temp
                }
            }
        } else {
            minute = seconds / 60
            second = seconds % 60
        }

        val sminute =
            if (minute in 0..9) "0$minute" else minute.toString()
        val ssecond =
            if (second in 0..9) "0$second" else if (second < 0) "00" else second.toString()

        // Hours under ten get one leading zero; ten or more are printed as they are, so 12 hours
        // shows as 12:MM:SS.
        return if (hour == 0 || hour < 10) {
            "0$hour:$sminute:$ssecond"
        } else {
            "$hour:$sminute:$ssecond"
        }
    }

    fun format(dateString: String, format: String?): String = formatDate(dateString, format)

    fun formatDate(dateString: String, format: String?): String {
        // Any exception while parsing or formatting is logged and falls through to the empty
        // string.
        try {
            val simpleDateFormatInput = SimpleDateFormat(format, Locale.getDefault())
            val inputDate: Date? = simpleDateFormatInput.parse(dateString)
            inputDate?.let {
                val date = Date()
                val simpleDataFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                // In the current year, the same calendar day shows the localized today label, two
                // spaces and HH:mm, and other days show MM-dd HH:mm; other years keep the full
                // yyyy-MM-dd HH:mm.
                if (simpleDataFormat.format(date) == simpleDataFormat.format(inputDate)) {
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    return if (simpleDateFormat.format(date) == simpleDateFormat.format(inputDate)) {
                        KTApplication.getInstance().getString(R.string.today) + "  " + SimpleDateFormat(
                            "HH:mm",
                            Locale.getDefault()
                        ).format(inputDate)
                    } else {
                        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        sdf.format(inputDate)
                    }
                } else {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    return sdf.format(inputDate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when parsing throws or yields null.
        return ""
    }

}
