package app.ui.sysmsg

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R.id as ViewIds

class RefreshListener2(private val fragment: TrafficMessageFragment) : g.h.a.a.l.d {
    override fun b(refreshLayout: g.h.a.a.f.i) {
        val llEmptyData = fragment.requireView().findViewById<LinearLayout>(ViewIds.llEmptyData)
        llEmptyData.visibility = View.GONE
        fragment.pageIndex = 1
        requestData(fragment)
    }
}
