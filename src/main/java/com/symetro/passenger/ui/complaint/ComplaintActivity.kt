/*
 * Shows a screen where the passenger types a complaint and submits it. onCreate sets the entrance
 * animation, layout, input filters and listeners, then reads the order-detail extra and shows a
 * dialog if it is missing. On submit, the listener rejects empty text and checks the network
 * before launching SubmitComplaintTask with this activity. A text watcher keeps the character
 * counter up to date, and finish plays the matching exit animation.
 */
package com.symetro.passenger.ui.complaint

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import app.popup.EvaluateInputFilter
import app.ui.base.BaseActivity
import app.ui.complaint.CloseClickListener
import app.ui.complaint.ComplaintFinishCallback
import app.ui.complaint.SubmitComplaintTask
import app.util.AlertHelper
import app.util.NetworkHelper
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_complaint.*
import kotlinx.coroutines.launch

class ComplaintActivity : BaseActivity() {

    //订单详情参数
    var paraOrderDetail: String? = null

    //提交按钮事件
    private val submitClickListener: View.OnClickListener = View.OnClickListener {
        // Reads the text when the button is clicked, not when the screen opens.
        val content = etComplaint!!.text.toString()
        if (content.isEmpty()) {
            //内容为空时toast提示
            Toast.makeText(
                KTApplication.getInstance(),
                R.string.pls_enter_complaint,
                Toast.LENGTH_SHORT
            ).show()
        } else if (NetworkHelper.isNetworkAvailable(context, true)) {
            // Runs only with non-empty text and a network; the task is built and invoked in one
            // step inside a coroutine.
            launch {
                SubmitComplaintTask(
                    this@ComplaintActivity, 0,
                    content
                )()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Slides in from the bottom; finish slides out the same way.
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        setContentView(R.layout.activity_complaint)

        // Keeps the field's first existing filter and adds EvaluateInputFilter; indexing [0] needs
        // the EditText to already have at least one filter.
        etComplaint!!.setFilters(
            arrayOf(
                etComplaint!!.filters[0],
                EvaluateInputFilter.getInstance()
            )
        )

        tvTitle!!.setText(resources.getString(R.string.complaint)) //投诉
        ivLeftBack!!.setOnClickListener(CloseClickListener(this@ComplaintActivity))
        etComplaint!!.addTextChangedListener(wordCountWatcher)
        btnConfirm!!.setOnClickListener(submitClickListener)
        paraOrderDetail = intent.getStringExtra("para_order_detail")
        //没有从上一个界面获得参数
        if (paraOrderDetail == null) {
            // Shown only when the extra is missing; the dialog's callback is built around this
            // activity.
            AlertHelper.showConfirmDialog(
                context,
                "",
                getString(R.string.get_para_fail),
                false, "",
                ComplaintFinishCallback(this@ComplaintActivity),
                "", null
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private inner class WordCountWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Uses the full current length rather than the change, so 15 characters show "15/200".
            tvNum!!.text = etComplaint!!.text.length.toString() + "/" + 200
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Set up during construction, so it exists before onCreate registers it.
     */
    private val wordCountWatcher: TextWatcher = WordCountWatcher()

}
