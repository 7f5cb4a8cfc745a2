/*
 * Syncs through the DAOs twice on one writable connection, so that the second round meets stored
 * rows. It then opens fresh DAOs to check what persisted. The remark and setting case checks that
 * values are replaced, that IsDelete removes a stored row, and that a deleted unknown id is never
 * inserted. The ad case checks how the IsLoad flag survives a sync. Every sync must return true.
 */
package app.db

import com.symetro.passenger.AppTest
import com.symetro.passenger.entity.ClsAds
import com.symetro.passenger.entity.ClsRemark
import com.symetro.passenger.entity.ClsSysSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The base-info sync on the app's SQLite database: new rows inserted, stored ones updated or deleted by IsDelete. */
class BaseInfoSyncTest : AppTest() {
    /**
     * value fills two fields, and the type is always PayMethod, so queryByType("PayMethod") sees
     * every remark.
     */
    private fun remark(id: String, value: String, seq: Int, delete: Boolean = false) =
        ClsRemark(id, value, value, "PayMethod", seq, "", delete, false)

    /**
     * id.toInt() requires numeric ids.
     */
    private fun ad(id: String, isLoad: Int, delete: Boolean = false) =
        ClsAds(id, "Passenger", "ad_$id.png", 640.0, 360.0, id.toInt(), "", "", delete, isLoad, "")

    @Test
    fun remarksAndSettingsAreUpsertedAndDeletedByIsDelete() {
        val remarks = RemarkDao(app)
        val settings = SysSettingDao(app)
        val db = remarks.writableDatabase
        assertTrue(remarks.sync(listOf(remark("1", "現金", 2), remark("2", "八達通", 1), remark("9", "不存在", 3, delete = true)), db))
        assertTrue(settings.sync(listOf(ClsSysSetting("BookMinTime", "10", "", false), ClsSysSetting("Old", "1", "", false)), db))
        assertTrue(remarks.sync(listOf(remark("1", "信用卡", 0), remark("2", "", 1, delete = true)), db))
        assertTrue(settings.sync(listOf(ClsSysSetting("BookMinTime", "15", "", false), ClsSysSetting("Old", "", "", true)), db))
        db.close()
        // Remark 9 was deleted before ever being stored, and remark 2 was deleted in the second
        // round, leaving only remark 1 with its new value.
        assertEquals(listOf("1" to "信用卡"), RemarkDao(app).queryByType("PayMethod").map { it.dicID to it.dicValue })
        assertEquals("15", SysSettingDao(app).queryById("BookMinTime")!!.settingValue)
        assertNull(SysSettingDao(app).queryById("Old"))
    }

    @Test
    fun adsKeepTheirLoadFlagWhenNewAndMustLoadAgainWhenUpdated() {
        val dao = AdsDao(app)
        val db = dao.writableDatabase
        assertTrue(dao.sync(listOf(ad("1", 1), ad("2", 1), ad("3", 0)), db))
        // Only ads with IsLoad 1 are returned, with 2 before 1; ad 3 is stored but not loaded.
        assertEquals(listOf("2", "1"), AdsDao(app).queryLoaded().map { it.adID })
        // A stored ad that comes again must load its image again; IsDelete removes a stored one and skips an unknown one.
        assertTrue(dao.sync(listOf(ad("1", 1), ad("2", 1, delete = true), ad("4", 1, delete = true)), db))
        // Reads the AdIDs straight from the shared connection, bypassing the DAO's own queries.
        val ids = db.rawQuery("SELECT AdID FROM Advertisement ORDER BY AdID", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("1", "3"), ids)
        // Ad 1 came again with IsLoad 1 yet is no longer listed, so an update resets its flag; ad
        // 3 still has 0.
        assertEquals(emptyList<String>(), AdsDao(app).queryLoaded())
        db.close()
    }
}
