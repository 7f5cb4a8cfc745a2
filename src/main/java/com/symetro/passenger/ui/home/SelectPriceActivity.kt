/*
 * Shows a screen where the user picks one of three price rows and can optionally add an extra
 * amount, then hands both back to the caller as a result Intent. onCreate reads the incoming type
 * and amount extras and marks the matching row. Three OptionClickListener instances, told apart by
 * kind, handle the price rows, the additional-charge toggle and the confirm icon. They change the
 * activity's priceType field and the views' selected flags directly through their activity
 * reference. Confirming puts priceType and the parsed amount back under the same extra keys it
 * read, and finish plays the slide-out animation.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.ui.base.BaseActivity
import app.home.select.PriceBackClickListener
import com.symetro.passenger.R
import kotlinx.android.synthetic.main.activity_select_car_price.*

/**
 * 选择叫车类型
 */
class SelectPriceActivity : BaseActivity() {
	// Holds the code of the chosen row: 6 for rl85, 7 for rlZF and 1 for rl90. A 0 may arrive from
	// the caller and is shown like 7.
	private var priceType = 0
	private var additionalAmount = 0
	
	// One listener serves all three price rows; kind 2 makes it branch on the clicked view's id.
	private val optionClickListener = OptionClickListener(2, this)
	private val additionalClickListener = OptionClickListener(0, this)
	private val rightIconClickListener = OptionClickListener(1, this)
	
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Paired with the override in finish, so the screen enters and leaves through the bottom.
		overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)

		setContentView(R.layout.activity_select_car_price)

		tvTitle.text = resources.getString(R.string.price_type)
		ivLeftBack.setOnClickListener(PriceBackClickListener(this))

		rl85.setOnClickListener(optionClickListener)
		rlZF.setOnClickListener(optionClickListener)
		rl90.setOnClickListener(optionClickListener)
		rlAdditional.setOnClickListener(additionalClickListener)
		ivRightIcon.setOnClickListener(rightIconClickListener)

		// With no extra, the default 7 selects rlZF.
		priceType = intent.getIntExtra("para_select_price_types", 7)
		additionalAmount = intent.getIntExtra("para_select_price_additional_amount", 0)
		// Any value other than 0, 7, 1 or 6 leaves all three rows unselected, yet priceType keeps
		// that value and returns it unchanged on confirm.
		when (priceType) {
			0 -> {
				tvZF.isSelected = true

				rlZF.isSelected = true
				ivZF.setImageDrawable(getDrawable(R.drawable.icon_price_s))
				ivZFIsSelect.visibility = View.VISIBLE
			}
			7 -> {
				tvZF.isSelected = true

				rlZF.isSelected = true
				ivZF.setImageDrawable(getDrawable(R.drawable.icon_price_s))
				ivZFIsSelect.visibility = View.VISIBLE
			}
			1 -> {
				tv90.isSelected = true

				rl90.isSelected = true
				iv90.setImageDrawable(getDrawable(R.drawable.icon_price_s))
				iv90IsSelect.visibility = View.VISIBLE
			}
			6 -> {
				tvPrice85.isSelected = true

				rl85.isSelected = true
				iv85.setImageDrawable(getDrawable(R.drawable.icon_price_s))
				iv85IsSelect.visibility = View.VISIBLE
			}
		}
		// Only a positive amount opens the input row and fills it; 0 or a negative amount leaves
		// the additional option off.
		if (additionalAmount > 0) {
			tvAdditional.isSelected = true

			rlAdditional.isSelected = true
			ivAdditional.setImageDrawable(getDrawable(R.drawable.icon_price_s))
			ivAdditionalIsSelect.visibility = View.VISIBLE

			rlInputAdditional.visibility = View.VISIBLE
			etAdditional.setText("" + additionalAmount)
		}
	}
	
	public override fun onDestroy() {
		super.onDestroy()
	}
	
	// kind picks the role: 0 toggles the additional-charge row, 1 confirms and returns the result,
	// and 2 switches among the price rows.
	class OptionClickListener(private val kind: Int, private val activity: SelectPriceActivity) : View.OnClickListener {
		override fun onClick(view: View) {
			when (kind) {
				0 -> {	// 额外收费
					// The flag is flipped first and then read, so the branch below follows the new
					// state.
					activity.tvAdditional.isSelected = !activity.tvAdditional.isSelected
					if (activity.tvAdditional.isSelected) {
						activity.rlInputAdditional.visibility = View.VISIBLE

						activity.tvAdditional.isSelected = true
						activity.rlAdditional.isSelected = true
						activity.ivAdditional.setImageDrawable(activity.getDrawable(R.drawable.icon_price_s))
						activity.ivAdditionalIsSelect.visibility = View.VISIBLE
					} else {
						activity.rlInputAdditional.visibility = View.GONE

						activity.tvAdditional.isSelected = false
						activity.rlAdditional.isSelected = false
						activity.ivAdditional.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
						activity.ivAdditionalIsSelect.visibility = View.GONE
						// Clearing the text makes confirm return 0 once the option has been turned
						// off.
						activity.etAdditional.setText("")
					}
				}
				1 -> {	//right_icon
					// Hides the soft keyboard before leaving; any failure is only printed, so the
					// result is still returned.
					try {
						val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
						imm.hideSoftInputFromWindow(activity.currentFocus?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
					} catch (e: Exception) {
						e.printStackTrace()
					}

					var additionalAmount = 0
					// Empty or non-numeric text, or a number beyond Int range, makes toInt throw
					// and leaves the amount at 0; "15" yields 15.
					try {
						additionalAmount = activity.etAdditional.text.toString().toInt()
					} catch (e: Exception) {
					}
					
					val intent = Intent()
					// 0 is sent back as 7, so the caller never receives 0 for the type.
					intent.putExtra("para_select_price_types", if (activity.priceType == 0) 7 else activity.priceType)
					intent.putExtra("para_select_price_additional_amount", additionalAmount)
					activity.setResult(Activity.RESULT_OK, intent)
					activity.finish()
				}
				2 -> {
					// Each branch selects its own row's text, layout and icon, clears the other
					// two, and stores the matching code in priceType, so exactly one row stays
					// marked.
					when (view.id) {
						R.id.rl85 -> {
							activity.tvPrice85.isSelected = true
							activity.tvZF.isSelected = false
							activity.tv90.isSelected = false

							activity.rl85.isSelected = true
							activity.rlZF.isSelected = false
							activity.rl90.isSelected = false

							activity.iv85.setImageDrawable(activity.getDrawable(R.drawable.icon_price_s))
							activity.iv85IsSelect.visibility = View.VISIBLE
							activity.ivZF.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.ivZFIsSelect.visibility = View.GONE
							activity.iv90.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.iv90IsSelect.visibility = View.GONE

							activity.priceType = 6
						}
						R.id.rlZF -> {
							activity.tvPrice85.isSelected = false
							activity.tvZF.isSelected = true
							activity.tv90.isSelected = false

							activity.rl85.isSelected = false
							activity.rlZF.isSelected = true
							activity.rl90.isSelected = false

							activity.iv85.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.iv85IsSelect.visibility = View.GONE
							activity.ivZF.setImageDrawable(activity.getDrawable(R.drawable.icon_price_s))
							activity.ivZFIsSelect.visibility = View.VISIBLE
							activity.iv90.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.iv90IsSelect.visibility = View.GONE

							activity.priceType = 7
						}
						R.id.rl90 -> {
							activity.tvPrice85.isSelected = false
							activity.tvZF.isSelected = false
							activity.tv90.isSelected = true

							activity.rl85.isSelected = false
							activity.rlZF.isSelected = false
							activity.rl90.isSelected = true

							activity.iv85.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.iv85IsSelect.visibility = View.GONE
							activity.ivZF.setImageDrawable(activity.getDrawable(R.drawable.icon_price_n))
							activity.ivZFIsSelect.visibility = View.GONE
							activity.iv90.setImageDrawable(activity.getDrawable(R.drawable.icon_price_s))
							activity.iv90IsSelect.visibility = View.VISIBLE

							activity.priceType = 1
						}
					}
				}
			}
		}
	}

	// Overridden so every exit, including confirm, uses the slide-out animation.
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
	}
}
