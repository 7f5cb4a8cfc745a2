/*
 * Runs WaitDriverActivity.hideBgView each time the PopupWindow it is attached to is dismissed.
 */
package app.order.confirm

import android.widget.PopupWindow
import com.symetro.passenger.ui.order.WaitDriverActivity

/** WaitDriverActivity popup 隐藏监听器 */
class WaitDriverDismissListener(private val activity: WaitDriverActivity) : PopupWindow.OnDismissListener {
    override fun onDismiss() { activity.hideBgView() }
}
