/*
 * When the refresh layout asks for more, requests the next complaint page; the loader advances
 * pageIndex after each page it appends.
 */
package app.ui.complaint

import com.symetro.passenger.ui.complaint.ComplaintRecordActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener

class ComplaintRecordLoadMoreListener(private val activity: ComplaintRecordActivity) : OnLoadMoreListener {
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        ComplaintRecordActivity.requestRecords(activity)
    }
}
