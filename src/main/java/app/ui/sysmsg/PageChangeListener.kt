package app.ui.sysmsg

import androidx.viewpager.widget.ViewPager
import com.symetro.passenger.ui.sysmessage.SysMessageActivity

/**
 * Only the position passed to c is kept; a and b ignore their arguments.
 */
class PageChangeListener(val activity: SysMessageActivity) : ViewPager.i {
    override fun c(position: Int) {
        activity.currentFragmentIndex = position
    }

    override fun a(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun b(state: Int) {}
}
