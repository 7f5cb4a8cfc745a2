package app.ui.sysmsg

class LoadMoreListener2(private val fragment: TrafficMessageFragment) : g.h.a.a.l.b {
    override fun d(refreshLayout: g.h.a.a.f.i) {
        requestData(fragment)
    }
}
