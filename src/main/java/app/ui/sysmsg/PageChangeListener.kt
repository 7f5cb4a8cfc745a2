package app.ui.sysmsg

import androidx.viewpager.widget.ViewPager
import com.symetro.passenger.ui.sysmessage.SysMessageActivity

/**
 * Only the position passed to onPageSelected is kept; the other two ignore their arguments.
 */
class PageChangeListener(val activity: SysMessageActivity) : ViewPager.OnPageChangeListener {
    override fun onPageSelected(position: Int) {
        activity.currentFragmentIndex = position
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
