/*
 * Lets the user edit a free-text remark and returns it to the caller. onCreate adds an input
 * filter, keeps a live character count and prefills the field from the incoming extra. The confirm
 * icon sends the text back, with spaces removed, under the same key.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.popup.EvaluateInputFilter
import app.ui.base.BaseActivity
import app.home.select.RemarkBackClickListener
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_select_remark.*

/**
 * 选择用车备注
 */
class SelectRemarkActivity : BaseActivity() {
	private var remark = ""
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)

		setContentView(R.layout.activity_select_remark)

		tvTitle.text = resources.getString(R.string.other_request)
		// Keeps the field's first filter and appends EvaluateInputFilter; indexing 0 requires the
		// layout to give the field at least one filter.
		etRemark.filters = arrayOf(etRemark.filters[0], EvaluateInputFilter.getInstance())
		
		ivLeftBack.setOnClickListener(RemarkBackClickListener(this))
		etRemark.addTextChangedListener(remarkWatcher)
		ivRightIcon.setOnClickListener(confirmClickListener)
		
		remark = intent.getStringExtra("para_select_other_remark") ?: ""
		
		if (remark.isNotEmpty()) {
			etRemark.setText(remark)
			// Places the cursor after the prefilled text.
			etRemark.setSelection(remark.length)
		}
	}

	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
	}

	override fun onDestroy() {
		super.onDestroy()
	}
	
	private val confirmClickListener: View.OnClickListener = object : View.OnClickListener {
		override fun onClick(view: View) {
			val intent = Intent()
			// Every space is stripped, so "a b" comes back as "ab".
			intent.putExtra("para_select_other_remark", etRemark.text.toString().replace(" ", ""))
			setResult(Activity.RESULT_OK, intent)
			finish()
		}
	}
	
	private val remarkWatcher: TextWatcher = object : TextWatcher {
		override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

		}
		
		override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
			// Shows the current length over 100, e.g. "12/100"; here the 100 only feeds the
			// display.
			tvNum.text = "" + etRemark.text.length + "/" + 100
		}
		
		override fun afterTextChanged(editable: Editable?) {

		}
	}
}
