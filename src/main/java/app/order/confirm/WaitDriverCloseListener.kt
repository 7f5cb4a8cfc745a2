/*
 * Click listener that closes the given WaitDriverActivity by calling its finish().
 */
package app.order.confirm

import android.view.View
import com.symetro.passenger.ui.order.WaitDriverActivity

/** WaitDriverActivity 关闭按钮监听器 */
class WaitDriverCloseListener(private val activity: WaitDriverActivity) : View.OnClickListener {
    override fun onClick(view: View) { activity.finish() }
}
