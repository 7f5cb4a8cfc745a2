/*
 * Stores and reads address rows in the Address table through the helper's database. queryRecent
 * returns the newest rows by UpdateDateTime. save performs an upsert: it counts rows with the same
 * ID, then inserts or updates using the column map built by fillValues. Both methods open their
 * own database handle and close it before returning, so callers never pass or share a connection.
 */
package app.db

import android.content.ContentValues
import android.content.Context

import com.symetro.passenger.entity.ClsAddress

class AddressDao(context: Context) : DbHelper(context) {

    /**
     * Returns at most top rows, newest UpdateDateTime first. On any error the list holds only the
     * rows read before it failed, possibly none.
     */
    fun queryRecent(top: Int): ArrayList<ClsAddress> {
        val addresses = ArrayList<ClsAddress>()
        val db = readableDatabase
        try {
            val cursor = db.rawQuery("SELECT * FROM Address ORDER BY UpdateDateTime DESC LIMIT '$top'", null)
            while (cursor.moveToNext()) {
                addresses.add(ClsAddress(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the handle even when the query throws.
            db.close()
        }
        return addresses
    }

    fun save(address: ClsAddress): Boolean {
        var success = false
        val db = writableDatabase
        try {
            val id = address.id
            // If the count query fails, hasValue stays false and the address is treated as new, so
            // an insert is attempted.
            var hasValue = false
            try {
                val c = db.rawQuery("SELECT COUNT(*) as Qty FROM Address WHERE ID = ?", arrayOf(id))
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

            val values = ContentValues()
            fillValues(values, address)
            if (hasValue.not()) {
                // insert returns -1 on failure, so success means a row was added. On the update
                // path, success needs at least one row with this ID changed.
                success = db.insert("Address", null, values) != -1L
            } else {
                success = db.update("Address", values, "ID=?", arrayOf(address.id)) > 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        db.close()
        return success
    }

    /**
     * Maps location to Name, locationDtl to Detail and issuerLocation to NickName. ID is included,
     * so the same map serves insert and update.
     */
    fun fillValues(values: ContentValues, address: ClsAddress) {
        values.put("ID", address.id);
        values.put("MemberID", address.memberId);
        values.put("Name", address.location);
        values.put("Detail", address.locationDtl);
        values.put("NickName", address.issuerLocation);
        values.put("Longitude", address.longitude);
        values.put("Latitude", address.latitude);
        values.put("UpdateDateTime", address.updateDateTime);
    }
}
