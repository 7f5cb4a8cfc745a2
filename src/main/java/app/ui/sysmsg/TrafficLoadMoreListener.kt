/*
 * Pull-up handler that asks for more traffic messages without resetting pageIndex, so the fetch
 * continues after the pages already loaded.
 */
package app.ui.sysmsg

class TrafficLoadMoreListener(private val fragment: TrafficMessageFragment) : com.scwang.smart.refresh.layout.listener.OnLoadMoreListener {
    override fun onLoadMore(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        TrafficMessageFragment.requestData(fragment)
    }
}
