/*
 * Confirm action for a dialog on the complaint screen; the screen stays open until the user
 * confirms.
 */
package app.ui.complaint

import app.popup.CustomDialog
import com.symetro.passenger.ui.complaint.ComplaintActivity

/**
 * Confirming the dialog closes the complaint screen and does nothing else.
 */
class ComplaintFinishCallback(private val activity: ComplaintActivity) : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        activity.finish()
    }
}
