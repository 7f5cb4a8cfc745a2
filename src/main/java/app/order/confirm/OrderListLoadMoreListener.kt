/*
 * Forwards the refresh layout's load-more event to OrderListActivity.loadOrders without touching
 * pageNumber, unlike the refresh listener, which resets it.
 */
package app.order.confirm

import com.symetro.passenger.ui.order.OrderListActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener

/** OrderListActivity 加载更多监听器 */
class OrderListLoadMoreListener(private val activity: OrderListActivity) : OnLoadMoreListener {
    override fun onLoadMore(refreshLayout: RefreshLayout) { activity.loadOrders() }
}
