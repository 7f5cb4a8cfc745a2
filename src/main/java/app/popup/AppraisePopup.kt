/*
 * Shows a focusable bottom-style popup where the user picks a rating and types a comment. The init
 * block inflates the layout, appends an input filter to the comment field, sizes and configures
 * the window so the soft keyboard can appear, and then attaches a text watcher, a submit click
 * listener and a rating listener. Each of these listeners is handed this popup. Every dismissal,
 * however it is triggered, reports onCancel to the callback.
 */
package app.popup

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import app.listener.OnEvaluateCallback
import com.symetro.passenger.R
import per.wsj.library.AndRatingBar

class AppraisePopup(val context: Context, var iOnEvaluateCallback: OnEvaluateCallback) : PopupWindow(context) {
    /** 内容视图 */
    val view = LayoutInflater.from(context).inflate(R.layout.pop_window_appraise, null)
    val ratingBar = view.findViewById<AndRatingBar>(R.id.ratingbar)
    val appraiseTip = view.findViewById<TextView>(R.id.tvappraiseTip)
    val evaluateInput = view.findViewById<EditText>(R.id.etEvaluate)
    val confirmButton = view.findViewById<TextView>(R.id.btnConfirm)
    val numberText = view.findViewById<TextView>(R.id.tvNum)
    val contentText = view.findViewById<TextView>(R.id.tvEvaluateContent)

    /** 宽高 */
    private var windowWidth = 0
    private var windowHeight = 0

    init {
        // 添加输入过滤
        val filter = EvaluateInputFilter.getInstance()
        // Keeps only the field's first existing filter and appends the evaluate filter, so the
        // field must already have at least one filter; with none, indexing [0] throws, and any
        // filters after the first are dropped.
        evaluateInput.filters = arrayOf(evaluateInput.filters[0], filter)
        // 设置窗口参数
        contentView = view
        if (windowWidth == 0 || windowHeight == 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            this.height = windowHeight
            this.width = windowWidth
        }
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the content's natural
        // height; the width recorded here is the full screen width in pixels.
        if (windowWidth == 0 || windowHeight == 0) {
            contentView.measure(0, 0)
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            windowWidth = dm.widthPixels
            windowHeight = contentView.measuredHeight
        }
        isFocusable = true // 设置PopupWindow可获得焦点
        isTouchable = true // 设置PopupWindow可触摸
        isOutsideTouchable = false // 设置非PopupWindow区域不可触摸
        setBackgroundDrawable(null)
        contentView.isFocusable = true
        contentView.isFocusableInTouchMode = true
        // The popup is focusable and needs the input method, so the keyboard can open for the
        // comment field, and ADJUST_RESIZE lets the window shrink above it.
        inputMethodMode = INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        animationStyle = R.style.PopupAnimation
        // 设置监听器
        evaluateInput.addTextChangedListener(CommentTextWatcher(this))
        confirmButton.setOnClickListener(SubmitClickListener(this))
        ratingBar.setOnRatingChangeListener(RatingChangeListener(this))
    }

    override fun dismiss() {
        super.dismiss()
        iOnEvaluateCallback.onCancel()
    }
}
