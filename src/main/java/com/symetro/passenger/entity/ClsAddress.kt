/*
 * Address record that can be built from JSON through Jackson, from a Parcel, or from a database
 * Cursor row, and can be written back to a Parcel. Jackson binds JSON keys directly to fields,
 * while the Cursor constructor reads differently named columns into the same properties.
 * showLocation picks which of two text fields to display, depending on whether an update time is
 * set.
 */
package com.symetro.passenger.entity

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * With field visibility ANY and getter visibility NONE, Jackson maps the annotated fields directly
 * and ignores getter methods; unknown JSON keys are skipped instead of causing a failure.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsAddress(
    @field:JsonProperty("ID") var id: String,
    @field:JsonProperty("MemberId") var memberId: String,
    @field:JsonProperty("Location") var location: String,
    @field:JsonProperty("LocationDtl") var locationDtl: String,
    @field:JsonProperty("IssuerLocation") var issuerLocation: String,
    @field:JsonProperty("Longitude") var longitude: Double,
    @field:JsonProperty("Latitude") var latitude: Double,
    @field:JsonProperty("UpdateDateTime") var updateDateTime: String
) : Parcelable, Serializable {
    /**
     * Named CREATOR so it is exposed as the static CREATOR field that the Parcelable framework
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<ClsAddress> {
        override fun createFromParcel(parcel: Parcel): ClsAddress {
            return ClsAddress(parcel)
        }

        override fun newArray(size: Int): Array<ClsAddress?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds an instance with empty strings and zero coordinates; showLocation on it returns
     * location, which is empty.
     */
    constructor() : this("", "", "", "", "", 0.0, 0.0, "")

    /**
     * Reads in exactly the order writeToParcel writes: five strings, two doubles, then
     * updateDateTime. Changing either side alone shifts every later value. toString turns a null
     * read into the text "null".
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
     * The cursor must already be positioned on a row. Column names differ from the JSON keys: Name
     * fills location, Detail fills locationDtl and NickName fills issuerLocation.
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
        parcel.writeString(id)
        parcel.writeString(memberId)
        parcel.writeString(location)
        parcel.writeString(locationDtl)
        parcel.writeString(issuerLocation)
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeString(updateDateTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Example: if updateDateTime is "", it returns location; if it holds any non-empty time, it
     * returns issuerLocation.
     */
    fun showLocation(): String {
        return if (updateDateTime.isEmpty())
            location
        else
            issuerLocation
    }
}
