package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import g.f.a.a.f
import g.f.a.a.p_2
import java.io.Serializable

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class ClsAddress(
    var ID: String,
    var MemberId: String,
    var Location: String,
    var LocationDtl: String,
    var IssuerLocation: String,
    var Longitude: Double,
    var Latitude: Double,
    var UpdateDateTime: String
) : Parcelable, Serializable {
    companion object CREATOR : Parcelable.Creator<ClsAddress> {
        override fun createFromParcel(parcel: Parcel): ClsAddress {
            return ClsAddress(parcel)
        }

        override fun newArray(size: Int): Array<ClsAddress?> {
            return arrayOfNulls(size)
        }
    }

    constructor() : this("", "", "", "", "", 0.0, 0.0, "")

    /**
     * The read order must match writeToParcel exactly: five strings, two doubles, then one string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString().toString()
    )

    /**
     * Column names differ from the property names: Name fills Location, Detail fills LocationDtl,
     * NickName fills IssuerLocation, and the member column is MemberID.
     */
    constructor(cursor: Cursor) : this(
        cursor.getString(cursor.getColumnIndex("ID")),
        cursor.getString(cursor.getColumnIndex("MemberID")),
        cursor.getString(cursor.getColumnIndex("Name")),
        cursor.getString(cursor.getColumnIndex("Detail")),
        cursor.getString(cursor.getColumnIndex("NickName")),
        cursor.getDouble(cursor.getColumnIndex("Longitude")),
        cursor.getDouble(cursor.getColumnIndex("Latitude")),
        cursor.getString(cursor.getColumnIndex("UpdateDateTime"))
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ID)
        parcel.writeString(MemberId)
        parcel.writeString(Location)
        parcel.writeString(LocationDtl)
        parcel.writeString(IssuerLocation)
        parcel.writeDouble(Longitude)
        parcel.writeDouble(Latitude)
        parcel.writeString(UpdateDateTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * An empty UpdateDateTime, as the no-arg constructor leaves it, shows Location. Otherwise
     * IssuerLocation is shown.
     */
    fun showLocation(): String {
        return if (UpdateDateTime.isEmpty())
            Location
        else
            IssuerLocation
    }
}
