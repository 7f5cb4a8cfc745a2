/*
 * Builds and shows two kinds of dialog: a one-button platform AlertDialog and a CustomDialog with
 * confirm and optional cancel buttons. Both do nothing when the context is null, and both fill an
 * empty title or empty button text from string resources, so callers can pass only a message.
 */
package app.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.popup.CustomDialog
import com.symetro.passenger.R

object AlertHelper {
    fun showAlert(
        context: Context?,
        message: String,
        title: CharSequence = "",
        buttonRes: Int = R.string.sure,
        listener: DialogInterface.OnClickListener? = null,
    ) {
        var title: CharSequence = title
        // With no context there is nothing to show the dialog on, so the call returns without
        // doing anything.
        val ctx = context ?: return
        if (title.isEmpty()) {
            title = ctx.getString(R.string.message)
        }
        AlertDialog.Builder(ctx).apply {
            // Pressing the button calls listener, if any, and closes the dialog. Because the
            // dialog is not cancelable, back and outside taps do not close it.
            setTitle(title).setMessage(message)
                .setPositiveButton(buttonRes, listener)
                .setCancelable(false)
            create().show()
        }
    }

    fun showConfirmDialog(
        context: Context?,
        title: String = "",
        message: String,
        showCancel: Boolean = true,
        confirmText: String = "",
        confirmListener: CustomDialog.ConfirmListener? = null,
        cancelText: String = "",
        cancelListener: CustomDialog.CancelListener? = null
    ) {
        val ctx = context?:return
        var dialogTitle = title
        var dialogConfirm = confirmText
        var dialogCancel = cancelText
        if (dialogTitle.isEmpty()) {
            dialogTitle = ctx.getString(R.string.message)
        }
        // Blank confirm and cancel labels fall back to the sure and cancel strings even when
        // showCancel is false; the listeners are passed on unchanged, and null is allowed.
        if (dialogConfirm.isEmpty()) dialogConfirm = ctx.getString(R.string.sure)
        if (dialogCancel.isEmpty()) dialogCancel = ctx.getString(R.string.cancel)
        val confirmDialog = CustomDialog(ctx).apply {
            this.showCancel = showCancel
            this.title = dialogTitle
            this.message = message
            this.confirmText = dialogConfirm
            this.confirmListener = confirmListener
            this.cancelText = dialogCancel
            this.cancelListener = cancelListener
        }
        confirmDialog.show()
    }
}
