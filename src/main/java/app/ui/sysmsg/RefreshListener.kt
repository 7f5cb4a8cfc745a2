package app.ui.sysmsg

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R.id as ViewIds
import g.h.a.a.f.i
import g.h.a.a.l.d

class RefreshListener(val fragment: SysMessageFragment) : d {
    override fun b(it: i) {
        val llEmptyData: LinearLayout = fragment.requireView().findViewById(ViewIds.llEmptyData)
        llEmptyData.visibility = View.GONE
        // Going back to page 1 makes the loader clear the list instead of appending.
        fragment.pageIndex = 1
        SysMessageFragment.requestData(fragment)
    }
}
