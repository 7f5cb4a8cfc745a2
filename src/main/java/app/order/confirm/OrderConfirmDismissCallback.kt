/*
 * Finishes the order-confirm activity when the custom dialog's confirm callback runs.
 */
package app.order.confirm

import app.popup.CustomDialog
import com.symetro.passenger.ui.order.OrderConfirmActivity

class OrderConfirmDismissCallback(private val activity: OrderConfirmActivity) : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        activity.finish()
    }
}
