package app.ui.sysmsg

import g.h.a.a.f.i
import g.h.a.a.l.b

class LoadMoreListener(val fragment: SysMessageFragment) : b {
    override fun d(it: i) {
        // pageIndex is left as is, so the loader appends the next page.
        SysMessageFragment.requestData(fragment)
    }
}
