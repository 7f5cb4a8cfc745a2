/*
 * Reads single settings from SysSetting by SysID and syncs a list of settings into that table.
 * queryById opens and closes its own handle. sync uses a caller-supplied handle and, for each
 * item, counts rows with that SysID before inserting, updating or deleting. fillValues builds the
 * three-column map used for both inserts and updates.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.symetro.passenger.entity.ClsSysSetting

class SysSettingDao(context: Context) : DbHelper(context) {

    /**
     * Returns the first matching row as a ClsSysSetting, or null when the ID is absent or the
     * query throws.
     */
    fun queryById(sysId: String): ClsSysSetting? {
        var sysSetting: ClsSysSetting? = null
        val db = readableDatabase
        try {
            val cursor = db.rawQuery("SELECT * FROM SysSetting WHERE SysID = ?", arrayOf(sysId))
            if (cursor.moveToFirst()) {
                sysSetting = ClsSysSetting(cursor)
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
        return sysSetting
    }

    /**
     * Handles each item as follows: absent and not deleted is inserted, absent and deleted is
     * skipped, present and deleted is removed, and present otherwise is updated. An empty list
     * returns true, and closing the handle is left to the caller.
     */
    fun sync(data: List<ClsSysSetting>, db: SQLiteDatabase): Boolean {
        var success = true
        try {
            for (item in data) {
                val sysID = item.sysID
                var hasValue = false
                try {
                    // A failed count leaves hasValue false, so the setting is treated as absent
                    // and may be inserted.
                    val c = db.rawQuery("SELECT COUNT(*) as Qty FROM SysSetting WHERE SysID = ?", arrayOf(sysID))
                    if (c.moveToFirst()) {
                        val count = c.getInt(c.getColumnIndex("Qty"))
                        if (count > 0) {
                            hasValue = true
                        }
                    }
                    c.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (hasValue.not()) {
                    if (item.isDelete.not()) {
                        try {
                            val values = ContentValues()
                            values.put("SysID", item.sysID)
                            fillValues(values, item)

                            // insert returns -1 on failure, so success means a new row exists.
                            success = db.insert("SysSetting", null, values) != -1L
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    }
                } else {
                    if (item.isDelete) {
                        val adID = item.sysID
                        try {
                            // Succeeds only when at least one row with this SysID was removed.
                            success = db.delete("SysSetting", "SysID=?", arrayOf(adID)) > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    } else {
                        try {
                            val values = ContentValues()
                            fillValues(values, item)

                            // Succeeds only when at least one row changed.
                            success = db.update("SysSetting", values, "SysID=?", arrayOf(item.sysID)) > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    }
                }
                // The first failure ends the loop, and earlier items stay written, so false can
                // mean some settings were applied.
                if (success.not()) {
                    break
                }
            }
        } catch (e: Exception) {
            success = false
        }
        return success
    }

    /**
     * Includes SysID, so the same map serves both insert and update.
     */
    fun fillValues(values: ContentValues, sysSetting: ClsSysSetting) {
        values.put("SysID", sysSetting.sysID)
        values.put("SettingValue", sysSetting.settingValue)
        values.put("Update_Date", sysSetting.update_Date)
    }
}
