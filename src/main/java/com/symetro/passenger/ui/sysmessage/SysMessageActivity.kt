/*
 * Shows a two-tab message screen whose pages are a SysMessageFragment and a
 * TrafficMessageFragment, with tab titles taken from the sys_message string array. onCreate builds
 * the fragment list, wraps it with the titles in a TabPagerAdapter, binds that to the ViewPager
 * and links the TabLayout to the same pager. The selected page index is saved in
 * onSaveInstanceState and moved back into the pager when the activity is recreated.
 */
package com.symetro.passenger.ui.sysmessage

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.symetro.passenger.R.id as ViewIds
import app.list.adapter.TabPagerAdapter
import app.ui.base.BaseActivity
import app.ui.sysmsg.CloseClickListener
import app.ui.sysmsg.PageChangeListener
import app.ui.sysmsg.SysMessageFragment
import app.ui.sysmsg.TrafficMessageFragment
import com.symetro.passenger.R
import com.google.android.material.tabs.TabLayout

class SysMessageActivity : BaseActivity() {
    /**
     * Page index kept across recreation: written to the bundle on save and read back in onCreate,
     * defaulting to 0, the first tab.
     */
    var currentFragmentIndex: Int = 0
    lateinit var pagerAdapter: TabPagerAdapter

    var fragments = ArrayList<Fragment>()

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            // This key must match the one read in onCreate, or the restored index falls back to 0.
            outState.putInt("sysmessage_current_fragment", currentFragmentIndex)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_message)
        
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.navi_news)

        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(CloseClickListener(this))
        // The order of these adds fixes the page positions (0 and 1) that the saved index refers
        // to.
        this.fragments.add(SysMessageFragment())
        this.fragments.add(TrafficMessageFragment())

        //fill view pager
        val stringArray = resources.getStringArray(R.array.sys_message)
        pagerAdapter = TabPagerAdapter(supportFragmentManager, stringArray, fragments)

        findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter
        // The adapter is set on the pager before this call, so the tabs are built from its pages.
        findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))


        findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(PageChangeListener(this))

        //restore saved instance
        if (savedInstanceState != null) {
            // Runs only on recreation; a bundle without the key yields 0.
            currentFragmentIndex = savedInstanceState.getInt("sysmessage_current_fragment", 0)
            findViewById<ViewPager>(ViewIds.viewPager).currentItem = currentFragmentIndex
        }
    }
}
