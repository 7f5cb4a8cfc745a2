package com.symetro.passenger.entity

import android.os.Parcel
import android.os.Parcelable
import g.f.a.a.f
import g.f.a.a.p_2
import g.g.a.c.d.p.d
import java.io.Serializable

@f(fieldVisibility = f.a.ANY, getterVisibility = f.a.NONE)
@p_2(ignoreUnknown = true)
data class ClsUser(
        var PassengerID: String,
        var NickName: String,
        var AccessToken: String,
        var Tel: String,
        var Gender: String,
        var Logo: String,
        var Email: String,
        var SocketIP: String,
        var SocketPort: Int,
        var Orders: ArrayList<ClsOrder>): Parcelable, Serializable {

        /**
         * Every field starts empty: blank strings, port 0 and a new empty order list.
         */
        constructor() :this("", "", "", "", "", "", "", "", 0, ArrayList())

        /**
         * Fields are read in exactly the order writeToParcel writes them. Reordering either side
         * shifts every value. A null string arrives as the text "null".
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
                (parcel.readParcelableArray(ClsOrder::class.java.classLoader)?.let { d.t0(it) } as? ArrayList<ClsOrder>) ?: ArrayList()
        ) {
        }

        /**
         * Keep this order in step with the Parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(PassengerID)
                parcel.writeString(NickName)
                parcel.writeString(AccessToken)
                parcel.writeString(Tel)
                parcel.writeString(Gender)
                parcel.writeString(Logo)
                parcel.writeString(Email)
                parcel.writeString(SocketIP)
                parcel.writeInt(SocketPort)
                parcel.writeParcelableArray(Orders.toTypedArray(), flags)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<ClsUser> {
                override fun createFromParcel(parcel: Parcel): ClsUser {
                        return ClsUser(parcel)
                }

                override fun newArray(size: Int): Array<ClsUser?> {
                        return arrayOfNulls(size)
                }
        }
}
