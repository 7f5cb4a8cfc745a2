/*
 * Pull-down handler that restarts paging: it hides the empty-data placeholder and sets pageIndex
 * to 1, so the next load treats its reply as the first page.
 */
package app.ui.sysmsg

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R.id as ViewIds

class TrafficRefreshListener(private val fragment: TrafficMessageFragment) : com.scwang.smart.refresh.layout.listener.OnRefreshListener {
    override fun onRefresh(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        val llEmptyData = fragment.requireView().findViewById<LinearLayout>(ViewIds.llEmptyData)
        llEmptyData.visibility = View.GONE
        fragment.pageIndex = 1
        TrafficMessageFragment.requestData(fragment)
    }
}
