/*
 * Finishes the order-cancel activity when the custom dialog's confirm callback fires, and does
 * nothing else.
 */
package app.order.confirm

import app.popup.CustomDialog
import com.symetro.passenger.ui.order.OrderCancelActivity

class OrderCancelDismissCallback(private val activity: OrderCancelActivity) : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        activity.finish()
    }
}
