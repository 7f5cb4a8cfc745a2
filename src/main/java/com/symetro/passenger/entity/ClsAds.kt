package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import g.f.a.a.f
import g.f.a.a.p_2

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class ClsAds(var AdID: String, var AppID: String, var Pic: String, var PicHeight: Double, var PicWidth: Double, var Seq: Int, var Remark: String, var Url: String, var IsDelete: Boolean, var IsLoad: Int,
                  var Update_Date: String) : Parcelable {
    constructor() : this("", "", "", 0.0, 0.0, 0, "", "", false, 0, "")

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
     * Field order here must match the read order in the Parcel constructor exactly; adding,
     * removing or reordering a field on one side shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(AdID)
        parcel.writeString(AppID)
        parcel.writeString(Pic)
        parcel.writeDouble(PicHeight)
        parcel.writeDouble(PicWidth)
        parcel.writeInt(Seq)
        parcel.writeString(Remark)
        parcel.writeString(Url)
        // The Boolean is stored as one byte, 1 for true and 0 for false, and is read back as true
        // for any non-zero byte.
        parcel.writeByte(if (IsDelete) 1 else 0)
        parcel.writeInt(IsLoad)
        parcel.writeString(Update_Date)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, so this companion object
     * must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<ClsAds> {
        override fun createFromParcel(parcel: Parcel): ClsAds {
            return ClsAds(parcel)
        }

        override fun newArray(size: Int): Array<ClsAds?> {
            return arrayOfNulls(size)
        }
    }
}
