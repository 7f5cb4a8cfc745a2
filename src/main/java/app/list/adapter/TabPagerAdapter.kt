/*
 * Serves a fixed list of fragments to a ViewPager by position, with page titles taken from the
 * titles array at the same index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
 * page's fragment is resumed.
 */
package app.list.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(fm: FragmentManager, var titles: Array<String>?, var fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    /**
     * A null titles array gives every page a null title. When titles is given, it needs at least
     * as many entries as fragments, or get throws.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles?.get(position)
}
