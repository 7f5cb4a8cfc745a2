/*
 * Shows the reservation prompt for an order and turns the user's answers into either a
 * confirmReserveOrder call or a cancel broadcast on the given OrderSocket. The first dialog offers
 * to wait or to cancel. Choosing to wait on a reservation that falls inside the BookMinTime window
 * opens a second dialog asking whether to reorder. The last integer passed to either OrderSocket
 * call is 1 when that second dialog was answered and 0 otherwise.
 */
package app.order.socket

import android.app.Activity
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsDriver
import app.db.SysSettingDao
import app.popup.CustomDialog
import app.util.AlertHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class ReserveOrderRunnable(
    private val socketManager: OrderSocket,
    private val activity: Activity,
    private val message: String,
    private val reserveTime: String,
    private val orderId: String,
    private val driver: ClsDriver?
) : Runnable {

    override fun run() {
        // The setting is read once per run, before any dialog appears, so the time check and the
        // second dialog's text use the same number of minutes. A missing setting gives 10.
        val bookMinTime = SysSettingDao(activity)
            .queryById("BookMinTime")?.settingValue?.toInt() ?: 10

        AlertHelper.showConfirmDialog(
            activity,
            activity.getString(R.string.notification),
            message,
            showCancel = true,
            confirmText = activity.getString(R.string.waite),
            confirmListener = object : CustomDialog.ConfirmListener {
                override fun onConfirm() {
                    // An empty reserveTime skips the time check and goes straight to the confirm
                    // call with 0.
                    if (reserveTime.isNotEmpty()) {
                        // The check is true when the reservation is earlier than now plus
                        // bookMinTime. With 10 minutes at 10:00, a reservation at 10:05 is inside
                        // the window because it is before 10:10, while one at 10:20 is not. A
                        // string that does not parse as yyyy-MM-dd HH:mm:ss counts as outside the
                        // window.
                        val isWithinMinTime = try {
                            val roCalendar = Calendar.getInstance()
                            roCalendar.add(Calendar.MINUTE, bookMinTime)
                            val dateString = SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
                            ).parse(reserveTime)
                            val reserveTimeCalendar = Calendar.getInstance()
                            if (dateString != null) {
                                reserveTimeCalendar.time = dateString
                                reserveTimeCalendar.time.before(roCalendar.time)
                            } else {
                                false
                            }
                        } catch (ex: Exception) {
                            false
                        }

                        if (isWithinMinTime) {
                            AlertHelper.showConfirmDialog(
                                activity,
                                "",
                                String.format(activity.getString(R.string.if_reorder1), bookMinTime),
                                showCancel = true,
                                confirmText = activity.getString(R.string.yes),
                                confirmListener = object : CustomDialog.ConfirmListener {
                                    override fun onConfirm() {
                                        socketManager.confirmReserveOrder(activity, orderId, 1, driver)
                                    }
                                },
                                cancelText = activity.getString(R.string.no),
                                cancelListener = object : CustomDialog.CancelListener {
                                    override fun onCancel() {
                                        socketManager.sendCancelBroadcast(driver, orderId, 1)
                                    }
                                }
                            )
                            // Returning here stops the plain confirm with 0 below from firing as
                            // well, once the second dialog has taken over.
                            return
                        }
                    }

                    socketManager.confirmReserveOrder(activity, orderId, 0, driver)
                }
            },
            cancelText = activity.getString(R.string.cancel),
            cancelListener = object : CustomDialog.CancelListener {
                override fun onCancel() {
                    // Declining in the first dialog sends the cancel broadcast with 0, whereas
                    // declining the reorder question sends it with 1.
                    socketManager.sendCancelBroadcast(driver, orderId, 0)
                }
            }
        )
    }
}
