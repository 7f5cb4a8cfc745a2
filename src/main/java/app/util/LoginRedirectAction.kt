/*
 * Dialog confirm handler that opens LoginActivity as a fresh task and clears the existing task
 * stack. NEW_TASK also lets it start from a non-activity context.
 */
package app.util

import android.content.Context
import android.content.Intent
import app.popup.CustomDialog
import com.symetro.passenger.ui.login.LoginActivity

class LoginRedirectAction(private val context: Context) : CustomDialog.ConfirmListener {
    override fun onConfirm() {
        val intent = Intent()
        intent.setClass(context, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
