/*
 * Lets the user pick a reason for cancelling an order and submit it. onCreate needs the order
 * detail extra; without it, it only shows an error dialog. With it, it builds one tappable row per
 * stored cancel reason, each tagged with its list index, plus the separate llOther row with a
 * free-text box. ReasonClickListener serves both roles: mode 1 handles row selection and mode 0
 * handles the confirm button. The two modes share state through selectedReason, the tag of the
 * selected row. Confirming resolves that tag to a reason text and launches CancelOrderCoroutine if
 * the network is available.
 */
package com.symetro.passenger.ui.order

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.db.RemarkDao
import app.popup.EvaluateInputFilter
import app.ui.base.BaseActivity
import app.order.confirm.CancelOrderCoroutine
import app.order.confirm.OrderCancelDismissCallback
import app.order.confirm.OrderCancelFinishListener
import app.util.AlertHelper
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import kotlinx.android.synthetic.main.activity_cancel_order.*
import kotlinx.coroutines.launch

/**
 * 取消订单页面
 */
class OrderCancelActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun showCancelConfirm(activity: OrderCancelActivity, message: String) {
            AlertHelper.showConfirmDialog(
                activity.context
                , ""
                , message
                , false
                , activity.getString(R.string.sure)
                , null
            )
        }
    }

    var orderDetail: String? = null
    /**
     * An empty value means no row is selected yet. Otherwise it holds the selected row's tag: an
     * index string such as "2" for a stored reason, or llOther's tag.
     */
    var selectedReason: String = ""
    /**
     * The query runs on first access, which is the size check in onCreate. Confirm later reuses
     * the same list, so indexes stay valid.
     */
    val reasons: ArrayList<ClsRemark> by lazy {
        RemarkDao(context).queryByType("CusCancelReason")
    }
    val confirmListener : View.OnClickListener = ReasonClickListener(0, this)
    val reasonSelectListener : View.OnClickListener = ReasonClickListener(1, this)
    val reasonTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The counter shows the current length over 100, e.g. "37/100" after 37 characters.
            tvNum.text = "${etReason.text.length}/100"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cancel_order)

        orderDetail = intent?.getStringExtra("para_order_detail")
        if (orderDetail == null) {
            AlertHelper.showConfirmDialog(
                context,
                "",
                getString(R.string.get_para_fail),
                false,
                "",
                OrderCancelDismissCallback(this),
                "",
                null
            )
        } else {
            tvTitle.text = getString(R.string.cancel_reason)

            val evaluateInputFilter = EvaluateInputFilter.getInstance()
            // Keeps the EditText's first existing filter and appends the evaluate filter. This
            // needs at least one filter already present, or filters[0] throws.
            etReason.filters = arrayOf(etReason.filters[0], evaluateInputFilter)

            svReason.scrollTo(0, 0)

            if (reasons.size > 0) {
                for (i in reasons.indices) {
                    val cem = reasons[i]
                    val ll = LinearLayout(context)
                    ll.orientation = LinearLayout.HORIZONTAL
                    // The tag string is parsed back with toInt() on confirm to index into reasons.
                    ll.tag = i.toString()
                    ll.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    ll.setOnClickListener(reasonSelectListener)

                    val iv = ImageView(context)
                    iv.setImageDrawable(getDrawable(R.drawable.choose_selector))
                    val iLp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                    iLp.gravity = Gravity.CENTER_VERTICAL
                    iv.layoutParams = iLp
                    ll.addView(iv)

                    val tv = TextView(context)
                    tv.text = cem.dicValue
                    tv.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                    tv.textSize = 17f
                    val Lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                    // Converts dp to pixels with rounding. For example, 12 dp at density 2.0 gives
                    // 24.5, which becomes 24 px.
                    Lp.marginStart = (12 * context.resources.displayMetrics.density + 0.5f).toInt()
                    Lp.topMargin = (8 * context.resources.displayMetrics.density + 0.5f).toInt()
                    Lp.bottomMargin = (8 * context.resources.displayMetrics.density + 0.5f).toInt()
                    tv.layoutParams = Lp
                    ll.addView(tv)

                    llContainer.addView(ll)
                }
                // Preselects the first reason. Since selectedReason starts empty, the tag "0"
                // differs from it and the selection takes effect.
                llContainer.getChildAt(0).callOnClick()
            } else {
                // llOther's own listener is attached below, so the listener is called directly.
                reasonSelectListener.onClick(llOther)
            }
        }
        ivLeftBack.setOnClickListener(OrderCancelFinishListener(this))
        btnConfirm.setOnClickListener(confirmListener)
        llOther.setOnClickListener(reasonSelectListener)
        etReason.addTextChangedListener(reasonTextWatcher)
    }
    class ReasonClickListener(
        val mode: Int
        , val target : Any
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            when(mode) {
                1 -> {
                    val tar = target as OrderCancelActivity
                    // Tapping the row that is already selected does nothing, so a row cannot be
                    // deselected by tapping it again.
                    if (view!!.tag.toString() != tar.selectedReason) {
                        if (view.id == R.id.llOther) {
                            // The free-text box is shown only while llOther is selected.
                            tar.llReason.visibility = View.VISIBLE
                        } else {
                            tar.llReason.visibility = View.GONE
                        }
                        view.isSelected = true
                        tar.selectedReason = view.tag.toString()
                        // llOther sits outside llContainer, so the loop below does not reach it
                        // and its state is set here. Its tag must differ from every index string,
                        // or it would be mistaken for a stored reason.
                        tar.llOther.isSelected = (tar.selectedReason == tar.llOther.tag.toString())

                        for (item in tar.llContainer.children) {
                            if (item.tag.toString() != tar.selectedReason) {
                                item.isSelected = false
                            }
                        }
                    }
                }
                0 -> {
                    val tar = target as OrderCancelActivity
                    // This case is reached only before any row has been selected.
                    if (tar.selectedReason.isEmpty()) {
                        Toast.makeText(KTApplication.getInstance(), R.string.choose_cancel_reason, Toast.LENGTH_SHORT).show()
                    } else {
                        var reason = ""
                        // For the other option the typed text, trimmed, is the reason. Blank text
                        // stops the submission with a prompt.
                        if (tar.selectedReason == tar.llOther.tag.toString()) {
                            reason = tar.etReason.text.toString().trim()
                            if (reason.isEmpty()) {
                                Toast.makeText(KTApplication.getInstance(), R.string.input_cancel_reason, Toast.LENGTH_SHORT).show()
                                return
                            }
                        } else {
                            reason = tar.reasons[tar.selectedReason.toInt()].dicValue
                        }
                        // Nothing is sent when the network check fails.
                        if (NetworkHelper.isNetworkAvailable(tar.context, true)) {
                            // Runs the cancel request in the activity's coroutine scope with the
                            // resolved reason text.
                            tar.launch(
                                block = { CancelOrderCoroutine(
                                    tar
                                    , reason
                                    , ""
                                ).invoke() }
                            )
                        }
                    }
                }
            }
        }
    }
}
