/*
 * Fetches the next page when the layout asks for more; it reads whichever pageIndex the previous
 * successful load has already advanced to.
 */
package app.ui.sysmsg

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener

class LoadMoreListener(val fragment: SysMessageFragment) : OnLoadMoreListener {
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        SysMessageFragment.requestData(fragment)
    }
}
