/*
 * Checks the system and traffic message lists, the message detail screen and the logout on a
 * refused token, against the backend's canned messages. The two lists live in two fragments of
 * SysMessageActivity's pager. The tests wait with settleUntil for their messages to load, then
 * read what is drawn through rows and the load-more state through loadMoreOn. Detail screens get
 * the message id and type as intent extras, and error texts are read from the latest dialog's
 * message view.
 */
package com.symetro.passenger.ui.sysmessage

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ui.sysmsg.SysMessageFragment
import app.ui.sysmsg.TrafficMessageFragment
import app.util.SharedPrefs
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.ui.login.LoginActivity
import com.symetro.passenger.ui.map.LocationMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MessagesTest : AppTest() {
    private fun rows(v: View): List<String> {
        val rv = v.findViewById<RecyclerView>(R.id.rvSysMsg)
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at 1080 × 1920 first. Only rows that fit in that height are returned.
        rv.measure(1080, 1920); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /** The refresh layout has no getter for it. */
    private fun loadMoreOn(l: SmartRefreshLayout) =
        SmartRefreshLayout::class.java.getDeclaredField("mEnableLoadMore").apply { isAccessible = true }.getBoolean(l)

    private fun dialogText(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()

    @Test
    fun newsShowsSystemAndTrafficTabs() {
        loggedIn()
        val a = launch(SysMessageActivity::class.java)
        val sys = a.fragments[0] as SysMessageFragment
        val traffic = a.fragments[1] as TrafficMessageFragment
        // Both fragments load at launch, not just the visible one, so the wait covers three
        // messages in each.
        settleUntil(after = 300) { sys.messages.size == 3 && traffic.messages.size == 3 }
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("系統消息", "交通消息"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("系統維護通知", "新增預約叫車功能", "八達通付款現已推出"), rows(sys.requireView()))
        tabs.getTabAt(1)!!.select()
        settle(500)
        // Selecting the second tab moves the pager to page 1.
        assertEquals(1, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("紅磡海底隧道交通擠塞", rows(traffic.requireView())[0])
    }

    @Test
    fun listsLoadMoreOnlyWhileFewerThanCount() {
        loggedIn()
        val a = launch(SysMessageActivity::class.java)
        val sys = a.fragments[0] as SysMessageFragment
        settleUntil(after = 300) { sys.messages.size == 3 }
        val refresh = sys.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        assertFalse(loadMoreOn(refresh))           // 3 of 3 on one page
        // With a page size of 2, a refresh reloads from the first page and gets 2 of the 3
        // messages, so load more turns on.
        sys.pageSize = 2
        refresh.autoRefresh()
        settleUntil(after = 300) { sys.messages.size == 2 }
        assertTrue(loadMoreOn(refresh))            // 2 of 3
        refresh.autoLoadMore()
        settleUntil(after = 300) { sys.messages.size == 3 }
        // The second page is appended after the first, keeping the backend's order.
        assertEquals(listOf("101", "102", "103"), sys.messages.map { it.ID })
        assertFalse(loadMoreOn(refresh))           // 3 of 3
        assertEquals(View.GONE, sys.requireView().findViewById<View>(R.id.llEmptyData).visibility)
    }

    @Test
    fun messageDetailShowsTextPictureAndPlace() {
        loggedIn()
        // Type 2 with id 201 opens a traffic message that has a place, so the address row and the
        // picture are both shown.
        val a = launch(SysMessageDetailActivity::class.java, Intent(app, SysMessageDetailActivity::class.java)
            .putExtra("para_sys_info_id", "201").putExtra("para_sys_info_type", 2))
        settleUntil(after = 300) { a.message != null }
        assertEquals("紅磡海底隧道交通擠塞", a.findViewById<TextView>(R.id.tvMsgTitle).text.toString())
        assertEquals("紅磡海底隧道九龍入口", a.findViewById<TextView>(R.id.tvMsgAddress).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rlAddressContainer).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivMsgPic).visibility)
        a.findViewById<View>(R.id.ivLocation).performClick()
        val map = nextStarted()!!
        assertEquals(LocationMapActivity::class.java.name, map.component!!.className)
        // The place reaches the map as a ClsAddress extra. Its latitude is a Double, so it is
        // compared within 1e-6.
        val place = map.getParcelableExtra<ClsAddress>("para_data_address")!!
        assertEquals(22.3030, place.latitude, 1e-6)
        assertEquals("紅磡海底隧道九龍入口", place.locationDtl)
    }

    @Test
    fun missingMessagesShowTheirErrorAndTheReloadPanel() {
        loggedIn()
        // The same unknown id 999 gives each message type its own error text.
        for ((type, text) in listOf(1 to "系統消息不存在", 2 to "交通消息不存在")) {
            val a = launch(SysMessageDetailActivity::class.java, Intent(app, SysMessageDetailActivity::class.java)
                .putExtra("para_sys_info_id", "999").putExtra("para_sys_info_type", type))
            // The reload panel appearing is the sign that the failed load has been handled.
            settleUntil(after = 300) { a.findViewById<View>(R.id.llReLoading).visibility == View.VISIBLE }
            assertEquals(text, dialogText())
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llReLoading).visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.svSysInfo).visibility)
        }
    }

    @Test
    fun rejectedTokenLogsOutToLogin() {
        val user = loggedIn()
        user.accessToken = "stale"
        SharedPrefs("KT_Keeper_User").put(user)
        launch(SysMessageActivity::class.java)
        settleUntil(after = 300) { ShadowDialog.getLatestDialog() != null }
        assertEquals(app.getString(R.string.token_invalid), dialogText())
        // This is checked before the dialog is confirmed, so the stored user is removed as soon as
        // the token is refused, not when OK is tapped.
        assertTrue(app.getSharedPreferences("KT_Keeper_User", 0).all.isEmpty())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags are compared for equality, so the login intent carries exactly these two flags
        // and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }
}
