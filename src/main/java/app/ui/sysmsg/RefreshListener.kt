/*
 * Starts a fresh load of SysMessageFragment when the layout refreshes, hiding the empty view and
 * then requesting page 1.
 */
package app.ui.sysmsg

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R.id as ViewIds
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class RefreshListener(val fragment: SysMessageFragment) : OnRefreshListener {
    override fun onRefresh(refreshLayout: RefreshLayout) {
        val llEmptyData: LinearLayout = fragment.requireView().findViewById(ViewIds.llEmptyData)
        llEmptyData.visibility = View.GONE
        // Going back to page 1 makes the loader reset totalCount and replace the list instead of
        // appending to it.
        fragment.pageIndex = 1
        SysMessageFragment.requestData(fragment)
    }
}
