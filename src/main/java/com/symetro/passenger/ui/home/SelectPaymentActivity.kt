/*
 * Shows a screen that slides in from the bottom and lists the payment methods that RemarkDao
 * returns for type "PayMethod", with one inflated row per entry in a FlexboxLayout. Each row's
 * tvOther holds its list index as a tag and shares itemClickListener, so a tap can be mapped back
 * to payMethods. The right icon uses confirmClickListener to send selectedPayment back to the
 * caller. The rows must be built before the marking loop runs, because that loop reads flexbox
 * child i for payMethods[i].
 */
package com.symetro.passenger.ui.home

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import com.google.android.flexbox.FlexboxLayout

import com.symetro.passenger.R.id as ViewIds
import app.db.RemarkDao
import app.home.select.PaymentBackClickListener
import app.ui.base.BaseActivity

import androidx.core.view.get

class SelectPaymentActivity : BaseActivity() {
    /**
     * This stays null only when the launching intent has no extra and no payment methods are
     * loaded.
     */
    var selectedPayment: ClsRemark? = null
    var payMethods: ArrayList<ClsRemark> = ArrayList()

    /**
     * The listener is built with this during construction, but it reads the activity's state only
     * on a click, after onCreate has filled it.
     */
    var itemClickListener: View.OnClickListener? =
        PaymentOptionClickListener(1, this)

    val confirmClickListener: View.OnClickListener =
        PaymentOptionClickListener(0, this)

    /**
     * The exit animation is set after super.finish so that it applies to this screen's closing
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)
        setContentView(R.layout.activity_select_payment)

        val tvTitle = findViewById<View>(ViewIds.tvTitle) as TextView
        tvTitle.text = this.resources.getString(R.string.payment)


        // The order of this list sets both the row order and the tag indices.
        payMethods = RemarkDao(getContext()).queryByType("PayMethod")
        for (i in payMethods.indices) {
            val paymentFlexboxLayout = findViewById<View>(ViewIds.paymentFlexboxLayout) as FlexboxLayout
            val view = layoutInflater.inflate(R.layout.item_flex_box_layout, null, false)
            val wm = this.getContext()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(outMetrics)
            val screenWidth = outMetrics.widthPixels
            // Each row is as wide as the screen and 60dp tall in pixels, rounded; at density 2.0
            // this gives 60*2+0.5=120.5, which becomes 120.
            val lp = ViewGroup.LayoutParams(
                screenWidth,
                (60 * getContext()?.getResources()?.getDisplayMetrics()?.density!! + 0.5f).toInt()
            )
            view.layoutParams = lp
            val tvOther = view.findViewById<View>(R.id.tvOther) as TextView
            tvOther.text = payMethods[i].dicValue
            // PaymentOptionClickListener reads this index back to find the tapped entry.
            tvOther.tag = i
            tvOther.textSize = 15f
            tvOther.elevation = 1f
            tvOther.setOnClickListener(itemClickListener)
            paymentFlexboxLayout.addView(view)
        }
        val ivRightIcon= findViewById<View>(ViewIds.ivRightIcon) as ImageView
        ivRightIcon.setOnClickListener(confirmClickListener)

        val backClickListener= findViewById<View>(ViewIds.ivLeftBack) as ImageView
        backClickListener.setOnClickListener(PaymentBackClickListener(this))

        // If the caller passed no selection, the first method is used when the list is not empty.
        selectedPayment = intent.getParcelableExtra("para_select_payment")
        if (payMethods.isNotEmpty() && selectedPayment == null) {
            selectedPayment = payMethods.first()
        }

        for (i in payMethods.indices) {
            val paymentFlexboxLayout = findViewById<View>(ViewIds.paymentFlexboxLayout) as FlexboxLayout
            val tvOther =
                (paymentFlexboxLayout[i] as LinearLayout).findViewById<View>(R.id.tvOther) as TextView
            // Matching by dicID lets a passed-in object mark the row with the same ID even when it
            // is a different instance.
            if (payMethods[i].dicID == selectedPayment?.dicID) {
                tvOther.isSelected = true
                val drawable = this.getDrawable(R.drawable.icon_check)
                drawable?.setBounds(0, 0, 50, 50)
                tvOther.setCompoundDrawables(
                    null,
                    null,
                    drawable,
                    null
                )
            } else {
                tvOther.setCompoundDrawables(null, null, null, null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
