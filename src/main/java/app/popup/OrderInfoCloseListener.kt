/*
 * Dismisses the given order-info popup on any click.
 */
package app.popup

import android.view.View

class OrderInfoCloseListener(private val popup: OrderInfoPopup) : View.OnClickListener {
    override fun onClick(v: View) {
        popup.dismiss()
    }
}
