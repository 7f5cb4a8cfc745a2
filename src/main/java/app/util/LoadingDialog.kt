/*
 * Loading dialog with a text message. BackKeyListener consumes its back presses, and a message set
 * before the dialog is created is copied into the view in onCreate.
 */
package app.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import com.symetro.passenger.R

class LoadingDialog(private val context: Context)
        : Dialog(context, R.style.MyDialogStyle) {
    var messageView: TextView? = null
    var message: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnKeyListener(BackKeyListener)
        LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)?.also {
            setContentView(it)
            messageView = it.findViewById(R.id.tvContent)
            messageView?.text = message
        }
        window?.apply {
            attributes.apply {
                val m = context.resources.displayMetrics
                // Width is 80% of the screen width, so a screen 1080 px wide gives 864 px;
                // assigning the attributes back to the window applies the change.
                width = (m.widthPixels * 0.8).toInt()
                window?.attributes = this
            }
        }
    }
}
