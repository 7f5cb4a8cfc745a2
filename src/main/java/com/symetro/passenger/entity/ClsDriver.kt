/*
 * Driver position record that Jackson reads from JSON and that is also passed between components
 * as a Parcelable. The two paths use separate code and must stay in step with the four fields.
 */
package com.symetro.passenger.entity

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A driver's car as the nearby-car list and the order socket send it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsDriver(
    @field:JsonProperty("DriverID") var driverID: String,
    @field:JsonProperty("Latitude") var latitude: Double,
    @field:JsonProperty("Longitude") var longitude: Double,
    @field:JsonProperty("TaxiType") var taxiType: Int
) : Parcelable, Serializable {

    constructor() : this("", 0.0, 0.0, 0)

    /**
     * Reads in the exact order writeToParcel writes (id, latitude, longitude, type); adding a
     * field means changing both.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(driverID)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeInt(taxiType)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ClsDriver> {
        override fun createFromParcel(parcel: Parcel): ClsDriver {
            return ClsDriver(parcel)
        }

        override fun newArray(size: Int): Array<ClsDriver?> {
            return arrayOfNulls(size)
        }
    }
}
