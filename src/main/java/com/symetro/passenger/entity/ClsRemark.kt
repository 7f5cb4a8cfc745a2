/*
 * Models a remark entry built from JSON, a database cursor row, an Android Parcel or defaults, and
 * written back to a Parcel. Jackson reads and writes the fields directly, ignoring getters and
 * unknown JSON keys. The Parcel constructor must read values in exactly the order writeToParcel
 * writes them, and CREATOR links the two for Android.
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
data class ClsRemark(
    @field:JsonProperty("DicID") var dicID: String,
    @field:JsonProperty("DicValue") var dicValue: String,
    @field:JsonProperty("DicText") var dicText: String,
    @field:JsonProperty("DicType") var dicType: String,
    @field:JsonProperty("Seq") var seq: Int,
    @field:JsonProperty("Update_Date") var update_Date: String,
    @field:JsonProperty("IsDelete") var isDelete: Boolean,
    @field:JsonProperty("IsSelect") var isSelect: Boolean
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the eight fields in a fixed order. Each boolean goes out as one byte: 1 for true, 0
     * for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dicID)
        parcel.writeString(dicValue)
        parcel.writeString(dicText)
        parcel.writeString(dicType)
        parcel.writeInt(seq)
        parcel.writeString(update_Date)
        parcel.writeByte(if (isDelete) {1} else {0})
        parcel.writeByte(if (isSelect) {1} else {0})
    }

    /**
     * Reads back in the writeToParcel order. Any nonzero byte counts as true, so the 1 written for
     * true restores true.
     */
    constructor(parcel: Parcel) : this(
        dicID = parcel.readString().toString(),
        dicValue = parcel.readString().toString(),
        dicText = parcel.readString().toString(),
        dicType = parcel.readString().toString(),
        seq = parcel.readInt(),
        update_Date = parcel.readString().toString(),
        isDelete = parcel.readByte() != 0.toByte(),
        isSelect = parcel.readByte() != 0.toByte()
    ) {
    }

    /**
     * Sets every field to an empty string, zero or false, giving a no-argument constructor for
     * field-based deserialization.
     */
    constructor() : this("","","","",0,"",false,false)

    /**
     * Takes the cursor's current row and needs columns named like the JSON keys, from DicID to
     * Update_Date. isDelete and isSelect are not read and always start false.
     */
    constructor(cursor: Cursor) : this(
        dicID = cursor.getString(cursor.getColumnIndex("DicID")),
        dicValue = cursor.getString(cursor.getColumnIndex("DicValue")),
        dicText = cursor.getString(cursor.getColumnIndex("DicText")),
        dicType = cursor.getString(cursor.getColumnIndex("DicType")),
        seq = cursor.getInt(cursor.getColumnIndex("Seq")),
        update_Date = cursor.getString(cursor.getColumnIndex("Update_Date")),
        isDelete = false,
        isSelect = false
    ) {
    }

    /**
     * Android finds this companion through the name CREATOR when rebuilding instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ClsRemark> {
        override fun createFromParcel(parcel: Parcel): ClsRemark {
            return ClsRemark(parcel)
        }

        override fun newArray(size: Int): Array<ClsRemark?> {
            return arrayOfNulls(size)
        }
    }
}
