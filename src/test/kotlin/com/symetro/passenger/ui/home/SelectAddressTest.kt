/*
 * Drives SelectAddressActivity the way its callers open it: with an address type extra and no
 * preset address. It also checks AddressDao, which keeps the history of picked places. Search
 * results arrive asynchronously, so each typing or tapping step is followed by settle. Picking a
 * row sets RESULT_OK with the address and its type and writes the address into history, while the
 * location icon opens LocationMapActivity instead. History rows are saved straight into AddressDao
 * before the screen opens, so the list starts from them.
 */
package com.symetro.passenger.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.db.AddressDao
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.ui.map.LocationMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** SelectAddressActivity as MainActivity (types 3, 4) and OrderConfirmActivity (type 5, request 116) open it. */
class SelectAddressTest : AppTest() {
    /**
     * Saves an address whose name defaults to its id. time is its update time, which orders the
     * history newest first.
     */
    private fun saved(id: String, time: String, name: String = id) =
        ClsAddress(id, "", name, "detail $id", name, 114.17, 22.30, time).also { AddressDao(app).save(it) }

    /**
     * Opens the screen with a null address and the given type, then settles so the history list is
     * loaded before it is read.
     */
    private fun open(type: Int): SelectAddressActivity = launch(SelectAddressActivity::class.java,
        Intent(app, SelectAddressActivity::class.java).putExtra("para_issue_address", null as Parcelable?)
            .putExtra("para_issue_address_type", type)).also { settle(500) }

    /**
     * findViewHolderForAdapterPosition only finds rows that are laid out, so row() is called only
     * after settling.
     */
    private fun SelectAddressActivity.row(pos: Int): View =
        findViewById<RecyclerView>(R.id.rvAddress).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun SelectAddressActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun daoKeepsOneRowPerIdAndReadsTheFiftyNewest() {
        // Saves 55 rows, p10 to p64, with times rising in step with the number. Resaving p10 with
        // a later time must replace its row rather than add a 56th.
        for (i in 10..64) saved("p$i", "2024-01-01 10:$i:00")
        saved("p10", "2024-01-02 09:00:00", "renamed")
        val recent = AddressDao(app).queryRecent(50)
        assertEquals(50, recent.size)
        // The resaved p10 is now newest, followed by p64 and p63. A limit of 50 drops the five
        // oldest, while a limit of 100 returns all 55.
        assertEquals(listOf("p10", "p64", "p63"), recent.take(3).map { it.id })
        assertEquals("renamed", recent[0].location)
        assertEquals(55, AddressDao(app).queryRecent(100).size)
    }

    @Test
    fun typingAPlacePicksItsFetchedAddressAndSavesItToHistory() {
        val screen = open(5)
        screen.findViewById<EditText>(R.id.edtAddress).setText("金鐘")
        // The search indicator shows while the lookup runs and hides once results arrive.
        assertTrue(screen.shown(R.id.llSearch))
        settle(500)
        assertFalse(screen.shown(R.id.llSearch))
        // A search result carries both a place name and a detailed address. Picking it returns a
        // full address with id and coordinates.
        assertEquals("金鐘站", screen.dataList[0].location)
        assertEquals("金鐘金鐘道", screen.dataList[0].issuerLocation)
        screen.row(0).performClick()
        settle(500)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        assertEquals(5, result.getIntExtra("para_issue_address_type", 0))
        val address = result.getParcelableExtra<ClsAddress>("para_issue_address")!!
        assertEquals("hk-003", address.id)
        assertEquals(22.2793, address.latitude, 1e-6)
        assertEquals("金鐘金鐘道", address.locationDtl)
        // Only the picked address enters the history.
        assertEquals(listOf("hk-003"), AddressDao(app).queryRecent(50).map { it.id })
    }

    @Test
    fun noMatchShowsTheEmptyViewAndClearingReturnsToHistory() {
        saved("h1", "2024-01-01 10:00:00")
        val screen = open(3)
        // Text with no match shows the no-data view. The clear button shows while the field holds
        // text, and clearing the field brings back the history list.
        screen.findViewById<EditText>(R.id.edtAddress).setText("qqxyzzy")
        settle(500)
        assertTrue(screen.shown(R.id.llNoData))
        assertTrue(screen.shown(R.id.ibClean))
        screen.findViewById<View>(R.id.ibClean).performClick()
        settle(300)
        assertFalse(screen.shown(R.id.llNoData))
        assertFalse(screen.shown(R.id.ibClean))
        assertTrue(screen.shown(R.id.rvAddress))
        assertEquals(listOf("h1"), screen.dataList.map { it.id })
    }

    @Test
    fun historyRowsAreDeletedPickedOrOpenedOnTheMapWithTheirType() {
        saved("h1", "2024-01-01 10:00:00")
        saved("h2", "2024-01-01 11:00:00")
        val screen = open(4)
        // History rows show a delete icon. h2, the newer row, sits at position 0, so deleting it
        // leaves only h1.
        assertEquals(View.VISIBLE, screen.row(0).findViewById<View>(R.id.iv_delete).visibility)
        screen.row(0).findViewById<View>(R.id.iv_delete).performClick()
        settle(300)
        assertEquals(listOf("h1"), AddressDao(app).queryRecent(50).map { it.id })
        // The location icon starts the map with the screen's type and the row's address instead of
        // picking the row.
        screen.row(0).findViewById<View>(R.id.ivLocation).performClick()
        val map = nextStarted()!!
        assertEquals(LocationMapActivity::class.java.name, map.component!!.className)
        assertEquals(4, map.getIntExtra("para_issue_address_type", 0))
        assertEquals("h1", map.getParcelableExtra<ClsAddress>("para_data_address")!!.id)
        screen.row(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("h1", shadowOf(screen).resultIntent.getParcelableExtra<ClsAddress>("para_issue_address")!!.id)
        // Picking a history row refreshes its update time, so it moves ahead of older entries.
        assertTrue(AddressDao(app).queryRecent(50)[0].updateDateTime > "2024-01-01 10:00:00")
    }

    @Test
    fun aPredictionOpenedOnTheMapIsFetchedFirstAndKeepsItsType() {
        val screen = open(4)
        screen.findViewById<EditText>(R.id.edtAddress).setText("IFC")
        settle(500)
        // The test settles before reading nextStarted because the prediction's address is fetched
        // before the map starts. The coordinates passed to the map come from that fetch.
        screen.row(0).findViewById<View>(R.id.ivLocation).performClick()
        settle(500)
        val map = nextStarted()!!
        assertEquals(4, map.getIntExtra("para_issue_address_type", 0))
        assertEquals(22.2850, map.getParcelableExtra<ClsAddress>("para_data_address")!!.latitude, 1e-6)
    }
}
