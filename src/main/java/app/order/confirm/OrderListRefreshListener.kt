/*
 * Handles pull-to-refresh on OrderListActivity by hiding the empty-data layout, going back to the
 * first page and reloading orders.
 */
package app.order.confirm

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R.id as ViewIds
import com.symetro.passenger.ui.order.OrderListActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/** OrderListActivity 下拉刷新监听器 */
class OrderListRefreshListener(private val activity: OrderListActivity) : OnRefreshListener {
    override fun onRefresh(refreshLayout: RefreshLayout) {
        activity.findViewById<LinearLayout>(ViewIds.llEmptyData).visibility = View.GONE
        // loadOrders takes no page argument, so the page must be reset to 1 before calling it.
        activity.pageNumber = 1
        activity.loadOrders()
    }
}
