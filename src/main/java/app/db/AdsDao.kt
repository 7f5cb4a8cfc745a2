/*
 * Keeps the Advertisement table in step with a list of ad records and reads back the ads marked as
 * loaded. sync works on a database handle from the caller. For each item it checks whether the
 * AdID exists, then updates, deletes or inserts, and it stops at the first failed step. updateAd
 * and fillValues form the shared write path. queryLoaded opens and closes its own handle, while
 * sync and updateAd leave the handle open for the caller.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.symetro.passenger.entity.ClsAds

class AdsDao(context: Context) : DbHelper(context) {

    /**
     * Returns rows with IsLoad = 1 and AppID 'Passenger', highest Seq first. Errors yield only the
     * rows read so far.
     */
    fun queryLoaded(): ArrayList<ClsAds> {
        val data = ArrayList<ClsAds>()
        val db = readableDatabase
        try {
            val cursor = db.rawQuery("SELECT * FROM Advertisement WHERE IsLoad = 1 AND AppID = 'Passenger' ORDER BY Seq DESC", null)
            while (cursor.moveToNext()) {
                data.add(ClsAds(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
        return data
    }

    /**
     * Returns true when every item was applied, and also for an empty list. An item flagged
     * isDelete whose AdID is absent is skipped without touching success.
     */
    fun sync(data: List<ClsAds>, db: SQLiteDatabase): Boolean {
        var success = true
        try {
            for (item in data) {
                val adId = item.adID
                // A failed count query leaves hasValue false, which sends a non-deleted item down
                // the insert path.
                var hasValue = false
                try {
                    val c = db.rawQuery("SELECT COUNT(*) as Qty FROM Advertisement WHERE AdID = ?", arrayOf(adId))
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

                if (hasValue) {
                    if (item.isDelete.not()) {
                        // Existing ads are rewritten with isLoad set to 0 before the update, so
                        // queryLoaded no longer returns them after this sync. Newly inserted ads
                        // keep whatever isLoad the item carries.
                        item.isLoad = 0
                        success = updateAd(item, db)
                    } else {
                        val adID = item.adID
                        try {
                            // delete returns the number of removed rows, so success means the row
                            // was found and removed.
                            success = db.delete("Advertisement", "AdID=?", arrayOf(adID)) > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                            success = false
                        }
                    }
                } else if (item.isDelete.not()) {
                    try {
                        val values = ContentValues()
                        values.put("AdID", item.adID)
                        fillValues(values, item)

                        success = db.insert("Advertisement", null, values) != -1L
                    } catch (e: Exception) {
                        e.printStackTrace()
                        success = false
                    }
                }
                // The first failure ends the loop, but items written earlier stay written, so
                // false can mean a partial sync.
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
     * Returns true only if at least one row with the ad's AdID changed. A missing row or an
     * exception gives false.
     */
    fun updateAd(ad: ClsAds, db: SQLiteDatabase): Boolean {
        try {
            val values = ContentValues()
            fillValues(values, ad)
            if (db.update("Advertisement", values, "AdID=?", arrayOf(ad.adID)) > 0) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Writes every Advertisement column, including AdID, so the same map serves both inserts and
     * updates.
     */
    fun fillValues(values: ContentValues, ad: ClsAds) {
        values.put("AdID", ad.adID)
        values.put("AppID", ad.appID)
        values.put("Pic", ad.pic)
        values.put("PicHeight", ad.picHeight)
        values.put("PicWidth", ad.picWidth)
        values.put("Seq", ad.seq)
        values.put("Remark", ad.remark)
        values.put("Url", ad.url)
        values.put("IsLoad", ad.isLoad)
        values.put("Update_Date", ad.update_Date)
    }
}
