package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

/**
 * Jackson binds JSON straight to the fields, ignores getters, and skips unknown keys instead of
 * failing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsRemark(
    var DicID: String,
    var DicValue: String,
    var DicText: String,
    var DicType: String,
    var Seq: Int,
    var Update_Date: String,
    var IsDelete: Boolean,
    var IsSelect: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the parcel format. The Parcel constructor must read in exactly this
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(DicID)
        parcel.writeString(DicValue)
        parcel.writeString(DicText)
        parcel.writeString(DicType)
        parcel.writeInt(Seq)
        parcel.writeString(Update_Date)
        // Each boolean is stored as one byte, 1 or 0.
        parcel.writeByte(if (IsDelete) {1} else {0})
        parcel.writeByte(if (IsSelect) {1} else {0})
    }

    /**
     * A null string read back becomes the text "null", not an empty string.
     */
    constructor(parcel: Parcel) : this(
        DicID = parcel.readString().toString(),
        DicValue = parcel.readString().toString(),
        DicText = parcel.readString().toString(),
        DicType = parcel.readString().toString(),
        Seq = parcel.readInt(),
        Update_Date = parcel.readString().toString(),
        IsDelete = parcel.readByte() != 0.toByte(),
        IsSelect = parcel.readByte() != 0.toByte()
    ) {
    }

    constructor() : this("","","","",0,"",false,false)

    /**
     * Both flags are not read from the row and always start false.
     */
    constructor(cursor: Cursor) : this(
        DicID = cursor.getString(cursor.getColumnIndex("DicID")),
        DicValue = cursor.getString(cursor.getColumnIndex("DicValue")),
        DicText = cursor.getString(cursor.getColumnIndex("DicText")),
        DicType = cursor.getString(cursor.getColumnIndex("DicType")),
        Seq = cursor.getInt(cursor.getColumnIndex("Seq")),
        Update_Date = cursor.getString(cursor.getColumnIndex("Update_Date")),
        IsDelete = false,
        IsSelect = false
    ) {
    }

    companion object CREATOR : Parcelable.Creator<ClsRemark> {
        override fun createFromParcel(parcel: Parcel): ClsRemark {
            return ClsRemark(parcel)
        }

        override fun newArray(size: Int): Array<ClsRemark?> {
            return arrayOfNulls(size)
        }
    }
}
