/*
 * Confirm listener whose onConfirm does nothing, for dialogs that need a listener but no action.
 */
package app.util

import app.popup.CustomDialog

class NoOpDialogCallback : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        // nothing
    }
}
