/*
 * Reads and syncs dictionary-style rows in the Remarks table, keyed by DicID. queryByType lists
 * the rows of one DicType in Seq order, using its own handle, which it closes. sync uses a handle
 * supplied by the caller. For each item it checks whether the DicID exists, then inserts, updates
 * or deletes based on that and on isDelete. fillValues supplies the column map for inserts and
 * updates, and sync stops at the first failed write.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.symetro.passenger.entity.ClsRemark

class RemarkDao(context: Context) : DbHelper(context) {

    /**
     * Returns rows whose DicType equals type, ordered by ascending Seq. A type with no rows, or a
     * query error, gives an empty list.
     */
    fun queryByType(type: String): ArrayList<ClsRemark> {
        val remarks = ArrayList<ClsRemark>()
        val db = readableDatabase
        try {
            val cursor = db.rawQuery("SELECT * FROM Remarks WHERE DicType = ? ORDER BY Seq", arrayOf(type))
            while (cursor.moveToNext()) {
                remarks.add(ClsRemark(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
        return remarks
    }

    /**
     * Handles each item as follows: absent and not deleted is inserted, absent and deleted is
     * skipped, present and deleted is removed, and present otherwise is updated. An empty list
     * returns true, and the handle is not closed here.
     */
    fun sync(data: List<ClsRemark>, db: SQLiteDatabase): Boolean {
        var success = true
        try {
            for (item in data) {
                val dicID = item.dicID
                var hasValue = false
                // If counting fails, hasValue stays false, so the item is treated as absent.
                try {
                    val c = db.rawQuery("SELECT COUNT(*) as Qty FROM Remarks WHERE DicID = ?", arrayOf(dicID))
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
                            values.put("DicID", item.dicID)
                            fillValues(values, item)

                            success = db.insert("Remarks", null, values) != -1L
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    }
                } else {
                    if (item.isDelete) {
                        val adID = item.dicID
                        try {
                            // Succeeds only when at least one row with this DicID was removed.
                            success = db.delete("Remarks", "DicID=?", arrayOf(adID)) > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    } else {
                        try {
                            val values = ContentValues()
                            fillValues(values, item)

                            // Succeeds only when at least one row changed, so an update that
                            // matches nothing counts as a failure.
                            success = db.update("Remarks", values, "DicID=?", arrayOf(item.dicID)) > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    }
                }
                // Stops at the first failure, and items before it remain written, so false can
                // mean a partial sync.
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
     * Writes every Remarks column, including DicID, so inserts and updates share one map.
     */
    fun fillValues(values: ContentValues, ad: ClsRemark) {
        values.put("DicID", ad.dicID)
        values.put("DicValue", ad.dicValue)
        values.put("DicText", ad.dicText)
        values.put("DicType", ad.dicType)
        values.put("Seq", ad.seq)
        values.put("Update_Date", ad.update_Date)
    }
}
