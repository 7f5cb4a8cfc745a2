package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

/**
 * Fields, not getters, are bound from JSON, and unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsSysSetting(
    var SysID: String,
    var SettingValue: String,
    var Update_Date: String,
    var IsDelete: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the Parcel constructor's read order. IsDelete goes last as a 1 or 0
     * byte.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(SysID)
        parcel.writeString(SettingValue)
        parcel.writeString(Update_Date)
        parcel.writeByte(if (IsDelete) {1} else {0})
    }

    /**
     * readString().toString() turns a null into the text "null".
     */
    constructor(parcel: Parcel) : this(
        SysID = parcel.readString().toString(),
        SettingValue = parcel.readString().toString(),
        Update_Date = parcel.readString().toString(),
        IsDelete = parcel.readByte() != 0.toByte()
    ) {
    }

    constructor() : this("","","",false)

    /**
     * IsDelete is never read from the row and is always false.
     */
    constructor(cursor: Cursor) : this(
        SysID = cursor.getString(cursor.getColumnIndex("SysID")),
        SettingValue = cursor.getString(cursor.getColumnIndex("SettingValue")),
        Update_Date = cursor.getString(cursor.getColumnIndex("Update_Date")),
        IsDelete = false
    ) {
    }

    companion object CREATOR : Parcelable.Creator<ClsSysSetting> {
        override fun createFromParcel(parcel: Parcel): ClsSysSetting {
            return ClsSysSetting(parcel)
        }

        override fun newArray(size: Int): Array<ClsSysSetting?> {
            return arrayOfNulls(size)
        }
    }
}
