/*
 * Shows a dialog with a title, an optional message, and confirm and optional cancel buttons, all
 * read from public properties. The content is built in onCreate, which runs on the first show, so
 * properties must be set before showing. A key listener consumes back presses, and each button
 * closes the dialog through onBackPressed and then calls its matching listener.
 */
package app.popup

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.symetro.passenger.R

class CustomDialog(private val mContext: Context) : Dialog(mContext, R.style.MyDialogStyle) {
    var title = ""
    var message = ""
    var confirmText = ""
    var cancelText = ""
    var confirmListener: ConfirmListener? = null
    var cancelListener: CancelListener? = null
    var showCancel = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnKeyListener(keyListener)
        val layoutInflater = LayoutInflater.from(mContext)
        val content = layoutInflater.inflate(R.layout.dialog_custom, null)
        this.setContentView(content)
        val llContainer = content.findViewById<LinearLayout>(R.id.llContainer)
        val tvTitle = content.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = content.findViewById<TextView>(R.id.tvMessage)
        val tvConfirm = content.findViewById<TextView>(R.id.tvConfirm)
        val tvCancel = content.findViewById<TextView>(R.id.tvCancel)
        val view = content.findViewById<View>(R.id.view_line)
        // When showCancel is false, the cancel button and its divider line are both removed from
        // layout, leaving a single confirm button.
        if (showCancel) {
            tvCancel.visibility = View.VISIBLE
            view.visibility = View.VISIBLE
        } else {
            tvCancel.visibility = View.GONE
            view.visibility = View.GONE
        }
        // An empty title falls back to the generic message string; an empty message hides its view
        // entirely instead of showing blank space.
        tvTitle.text = if (TextUtils.isEmpty(title)) mContext.getString(R.string.message) else title
        if (TextUtils.isEmpty(message)) {
            tvMessage.visibility = View.GONE
        } else {
            tvMessage.text = message
        }
        // Button labels are replaced only when both texts are non-empty; if either is empty, both
        // buttons keep their layout defaults.
        if (!TextUtils.isEmpty(confirmText) && !TextUtils.isEmpty(cancelText)) {
            tvConfirm.text = confirmText
            tvCancel.text = cancelText
        }
        tvConfirm.setOnClickListener(clickListener)
        tvCancel.setOnClickListener(clickListener)

        // 获取对话框所在的窗体
        val dialogWindow = this.window

        var lp: WindowManager.LayoutParams? = null
        // lp stays null if the dialog has no window, and each later step is then skipped.
        dialogWindow?.let { lp = it.attributes }
        val resources: Resources = mContext.resources
        val dm: DisplayMetrics = resources.displayMetrics
        val screenWidth = dm.widthPixels.toDouble()
        // Width is 80 percent of the screen, truncated; a 1080 px screen gives 864 px.
        lp?.let { it.width = (screenWidth * 0.8).toInt() }

        dialogWindow?.let { it.attributes = lp }
    }

    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.tvCancel -> {
                    // onBackPressed cancels the dialog if it is cancelable; this call does not
                    // pass through the key listener, so it still closes the dialog before the
                    // callback runs.
                    onBackPressed()
                    cancelListener?.onCancel()
                }
                R.id.tvConfirm -> {
                    onBackPressed()
                    confirmListener?.onConfirm()
                }
            }
        }
    }

    /**
     * Initialized at construction, so it is ready when onCreate runs later.
     */
    private var keyListener = BackKeyListener()

    interface ConfirmListener {
        fun onConfirm()
    }

    interface CancelListener {
        fun onCancel()
    }

    class BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialogInterface: DialogInterface, i: Int, keyEvent: KeyEvent?): Boolean {
            // Returns true for a back key event whose repeatCount is 0, both down and up, so a
            // normal back press is consumed and does not close the dialog; held-down repeats
            // return false.
            return i == KeyEvent.KEYCODE_BACK && keyEvent != null && keyEvent.repeatCount == 0
        }
    }
}
