/*
 * Closes the payment selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectPaymentActivity

class PaymentBackClickListener(private val activity: SelectPaymentActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
