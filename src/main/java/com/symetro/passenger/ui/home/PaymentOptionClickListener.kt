/*
 * Handles taps on the payment picker screen, and the integer mode chooses what a tap does. In mode
 * 0 it puts the owner's selectedPayment into a result Intent under "para_select_payment", returns
 * RESULT_OK and finishes the screen. In mode 1 it puts a check icon on the tapped TextView, stores
 * the tapped entry as selectedPayment and clears the mark from every other row in the flexbox. The
 * owner must be a SelectPaymentActivity, and in mode 1 the tapped view's tag must hold its index
 * into payMethods.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.symetro.passenger.R
import com.google.android.flexbox.FlexboxLayout

import com.symetro.passenger.R.id as ViewIds

import androidx.core.view.get

// mode 0 returns the selected payment to the caller, mode 1 selects the clicked payment item
class PaymentOptionClickListener(val mode: Int, val owner: Any) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val intent = Intent()
                // The safe cast to Parcelable puts null into the extra when the selection is null
                // or not Parcelable.
                intent.putExtra("para_select_payment", (owner as SelectPaymentActivity).selectedPayment as? Parcelable)
                owner.setResult(Activity.RESULT_OK, intent)
                owner.finish()
            }
            1 -> {
                v.setSelected(true)
                val drawable = (owner as SelectPaymentActivity).getDrawable(R.drawable.icon_check)
                drawable?.setBounds(0, 0, 50, 50)
                (v as TextView).setCompoundDrawables(null, null, drawable, null)
                // The tag is the row index that SelectPaymentActivity.onCreate assigned, so it
                // addresses both payMethods and the flexbox children.
                val curPosition = v.tag as Int
                // Rows are compared by dicID, so tapping the entry that is already selected leaves
                // the other rows unchanged.
                if (owner.payMethods[curPosition].dicID != owner.selectedPayment?.dicID) {
                    owner.selectedPayment = owner.payMethods[curPosition]
                    for (i in owner.payMethods.indices) {
                        if (i != curPosition) {
                            // The flexbox children were added in payMethods order, so child i is
                            // the row for payMethods[i].
                            val paymentFlexboxLayout = owner.findViewById<View>(ViewIds.paymentFlexboxLayout) as FlexboxLayout
                            val v =
                                (paymentFlexboxLayout[i] as LinearLayout).findViewById<View>(R.id.tvOther) as TextView
                            v.setSelected(false)
                            v.setCompoundDrawables(null, null, null, null)
                        }
                    }
                }
            }
            else -> {
                // Any mode other than 0 or 1 throws on the first click.
                throw NullPointerException()
            }
        }
    }
}
