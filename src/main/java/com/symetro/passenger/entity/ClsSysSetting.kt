/*
 * Holds one system setting value with its update date and delete flag, created from JSON, a cursor
 * row, a Parcel or defaults. The Parcel order is sysID, settingValue, update_Date, then the flag
 * byte, and the Parcel constructor must read in that same order.
 */
package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsSysSetting(
    @field:JsonProperty("SysID") var sysID: String,
    @field:JsonProperty("SettingValue") var settingValue: String,
    @field:JsonProperty("Update_Date") var update_Date: String,
    @field:JsonProperty("IsDelete") var isDelete: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sysID)
        parcel.writeString(settingValue)
        parcel.writeString(update_Date)
        // Writes the flag as one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        parcel.writeByte(if (isDelete) {1} else {0})
    }

    constructor(parcel: Parcel) : this(
        sysID = parcel.readString().toString(),
        settingValue = parcel.readString().toString(),
        update_Date = parcel.readString().toString(),
        isDelete = parcel.readByte() != 0.toByte()
    ) {
    }

    constructor() : this("","","",false)

    /**
     * Reads SysID, SettingValue and Update_Date from the cursor's current row. isDelete is not
     * read and always starts false.
     */
    constructor(cursor: Cursor) : this(
        sysID = cursor.getString(cursor.getColumnIndex("SysID")),
        settingValue = cursor.getString(cursor.getColumnIndex("SettingValue")),
        update_Date = cursor.getString(cursor.getColumnIndex("Update_Date")),
        isDelete = false
    ) {
    }

    /**
     * Named CREATOR so Android can find it when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<ClsSysSetting> {
        override fun createFromParcel(parcel: Parcel): ClsSysSetting {
            return ClsSysSetting(parcel)
        }

        override fun newArray(size: Int): Array<ClsSysSetting?> {
            return arrayOfNulls(size)
        }
    }
}
