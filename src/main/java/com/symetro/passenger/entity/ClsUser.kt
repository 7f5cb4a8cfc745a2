/*
 * Holds a passenger account decoded from JSON by Jackson, and lets it travel between Android
 * components as a Parcelable or a Serializable. Jackson reads and writes the capitalized keys
 * straight into the fields and skips getters. The Parcel constructor and writeToParcel must keep
 * the same order: eight strings, the port, then the orders array.
 */
package com.symetro.passenger.entity

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Unknown keys are ignored, so extra fields in the server reply do not make decoding fail.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsUser(
        @field:JsonProperty("PassengerID") var passengerID: String,
        @field:JsonProperty("NickName") var nickName: String,
        @field:JsonProperty("AccessToken") var accessToken: String,
        @field:JsonProperty("Tel") var tel: String,
        @field:JsonProperty("Gender") var gender: String,
        @field:JsonProperty("Logo") var logo: String,
        @field:JsonProperty("Email") var email: String,
        @field:JsonProperty("SocketIP") var socketIP: String,
        @field:JsonProperty("SocketPort") var socketPort: Int,
        @field:JsonProperty("Orders") var orders: ArrayList<ClsOrder>): Parcelable, Serializable {

        /**
         * Empty strings, port 0 and an empty order list give Jackson a no-argument constructor to
         * build the object before it fills the fields.
         */
        constructor() :this("", "", "", "", "", "", "", "", 0, ArrayList())

        /**
         * Reads values back in the order writeToParcel wrote them. A missing orders array yields
         * an empty list, and the cast to ArrayList<ClsOrder> goes unchecked because of type
         * erasure.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readInt(),
                (parcel.readParcelableArray(ClsOrder::class.java.classLoader)?.let { ArrayList(it.asList()) } as? ArrayList<ClsOrder>) ?: ArrayList()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(passengerID)
                parcel.writeString(nickName)
                parcel.writeString(accessToken)
                parcel.writeString(tel)
                parcel.writeString(gender)
                parcel.writeString(logo)
                parcel.writeString(email)
                parcel.writeString(socketIP)
                parcel.writeInt(socketPort)
                // Orders are written last, as an array, to match the final read in the Parcel
                // constructor.
                parcel.writeParcelableArray(orders.toTypedArray(), flags)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * Naming the companion CREATOR makes the compiled class expose the static CREATOR field
         * that Android looks up when unparceling.
         */
        companion object CREATOR : Parcelable.Creator<ClsUser> {
                override fun createFromParcel(parcel: Parcel): ClsUser {
                        return ClsUser(parcel)
                }

                override fun newArray(size: Int): Array<ClsUser?> {
                        return arrayOfNulls(size)
                }
        }
}
