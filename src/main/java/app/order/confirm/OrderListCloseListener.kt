/*
 * Click listener that closes the given OrderListActivity by calling its finish().
 */
package app.order.confirm

import android.view.View
import com.symetro.passenger.ui.order.OrderListActivity

/** OrderListActivity 关闭按钮监听器 */
class OrderListCloseListener(private val activity: OrderListActivity) : View.OnClickListener {
    override fun onClick(view: View) { activity.finish() }
}
