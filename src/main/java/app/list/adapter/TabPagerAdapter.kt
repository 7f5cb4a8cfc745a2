package app.list.adapter

import androidx.fragment.app.Fragment
import l.m.a.p_2

class TabPagerAdapter(fm: l.m.a.i?, var titles: Array<String>?, var fragments: ArrayList<Fragment>) : p_2(fm, 1) {

    /**
     * Reports fragments.size; titles plays no part in this count.
     */
    override fun c(): Int {
        return fragments.size
    }
}
