/*
 * Confirm action for a dialog on the complaint detail screen; the screen closes only once the user
 * confirms.
 */
package app.ui.complaint

import app.popup.CustomDialog
import com.symetro.passenger.ui.complaint.ComplaintDetailActivity

/**
 * Confirming the dialog closes the complaint detail screen and does nothing else.
 */
class ComplaintDetailFinishCallback(private val activity: ComplaintDetailActivity) : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        activity.finish()
    }
}
