/*
 * Holds one advertisement record that arrives in three ways: Jackson binds JSON keys such as
 * "AdID" onto the fields, a database Cursor row is read by column name, and an Android Parcel
 * carries it between components. Parcel data is positional, so the Parcel constructor must read
 * values in exactly the order writeToParcel writes them. Any field added or reordered needs the
 * same change in both places. CREATOR is what the platform calls to rebuild instances.
 */
package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * With getters hidden and fields visible, Jackson maps the annotated backing fields directly, and
 * JSON keys with no matching field are ignored instead of failing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsAds(@field:JsonProperty("AdID") var adID: String, @field:JsonProperty("AppID") var appID: String, @field:JsonProperty("Pic") var pic: String, @field:JsonProperty("PicHeight") var picHeight: Double, @field:JsonProperty("PicWidth") var picWidth: Double, @field:JsonProperty("Seq") var seq: Int, @field:JsonProperty("Remark") var remark: String, @field:JsonProperty("Url") var url: String, @field:JsonProperty("IsDelete") var isDelete: Boolean, @field:JsonProperty("IsLoad") var isLoad: Int,
                  @field:JsonProperty("Update_Date") var update_Date: String) : Parcelable {
    /**
     * Gives Jackson an empty instance to fill: strings start empty, numbers zero and isDelete
     * false.
     */
    constructor() : this("", "", "", 0.0, 0.0, 0, "", "", false, 0, "")

    /**
     * If readString() returns null, toString() turns it into the text "null" instead of throwing.
     */
    constructor(parcel: Parcel) :
            this(parcel.readString().toString(),
                    parcel.readString().toString(),
                    parcel.readString().toString(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readInt(),
                    parcel.readString().toString(),
                    parcel.readString().toString(),
                    parcel.readByte() != 0.toByte(),
                    parcel.readInt(),
                    parcel.readString().toString())

    // IsDelete is not stored in the table and always starts as false
    constructor(cursor: Cursor) : this(
            cursor.getString(cursor.getColumnIndex(AdsTB.AD_ID)),
            cursor.getString(cursor.getColumnIndex(AdsTB.APP_ID)),
            cursor.getString(cursor.getColumnIndex(AdsTB.PIC)),
            cursor.getDouble(cursor.getColumnIndex("PicHeight")),
            cursor.getDouble(cursor.getColumnIndex("PicWidth")),
            cursor.getInt(cursor.getColumnIndex("Seq")),
            cursor.getString(cursor.getColumnIndex(AdsTB.REMARK)),
            cursor.getString(cursor.getColumnIndex(AdsTB.URL)),
            false,
            cursor.getInt(cursor.getColumnIndex("IsLoad")),
            cursor.getString(cursor.getColumnIndex(AdsTB.UPDATE_DATE))
    )

    /**
     * The write order here is the read order of the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adID)
        parcel.writeString(appID)
        parcel.writeString(pic)
        parcel.writeDouble(picHeight)
        parcel.writeDouble(picWidth)
        parcel.writeInt(seq)
        parcel.writeString(remark)
        parcel.writeString(url)
        // The flag travels as one byte, 1 or 0, and the Parcel constructor treats any nonzero byte
        // as true.
        parcel.writeByte(if (isDelete) 1 else 0)
        parcel.writeInt(isLoad)
        parcel.writeString(update_Date)
    }

    /**
     * Zero means the Parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ClsAds> {
        override fun createFromParcel(parcel: Parcel): ClsAds {
            return ClsAds(parcel)
        }

        /**
         * Every slot starts as null for the caller to fill.
         */
        override fun newArray(size: Int): Array<ClsAds?> {
            return arrayOfNulls(size)
        }
    }
}
