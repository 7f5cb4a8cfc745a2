/*
 * Wraps one LoadingDialog per instance. Each show and message method sets the dialog's message and
 * shows it, while cancel and dismiss hide the dialog only if it is showing.
 */
package app.util

import android.content.Context

class LoadingController(private val context: Context) {
    private val dialog: LoadingDialog = LoadingDialog(context)

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun showMessageResId(resId: Int) {
        dialog.apply {
            message = this@LoadingController.context.getString(resId)
            // messageView stays null until the dialog is first created; onCreate then copies
            // message into the view.
            messageView?.text = message
            show()
        }
    }

    fun show(resId: Int) = showMessageResId(resId)

    fun setMessage(resId: Int) = showMessageResId(resId)

    fun showMessage(resId: Int) = showMessageResId(resId)

    fun cancel() = dismiss()

    fun showMessage(message: String?) {
        dialog.apply {
            this.message = message
            messageView?.text = this.message
            show()
        }
    }
}
