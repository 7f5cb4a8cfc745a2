/*
 * On pull-to-refresh, hides the empty-data view and resets pageIndex to 1 before requesting, which
 * makes the loader reset the total count and clear the list before refilling it.
 */
package app.ui.complaint

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R
import com.symetro.passenger.ui.complaint.ComplaintRecordActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class ComplaintRecordRefreshListener(private val activity: ComplaintRecordActivity) : OnRefreshListener {
    override fun onRefresh(refreshLayout: RefreshLayout) {
        activity.findViewById<LinearLayout>(R.id.llEmptyData).visibility = View.GONE
        activity.pageIndex = 1
        ComplaintRecordActivity.requestRecords(activity)
    }
}
