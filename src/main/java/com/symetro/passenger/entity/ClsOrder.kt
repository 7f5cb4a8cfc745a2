package com.symetro.passenger.entity

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.symetro.passenger.R
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * Jackson binds the fields directly, so JSON keys must match these property names exactly (for
 * example "TradeNO"), and with getters hidden the computed allRemarkTag is not serialized.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsOrder(
        var TradeNO: String,
        var IssueType: Int,
        var IssuerNickName: String,
        var OrderType: Int,
        var ReserveTime: String,
        var OrderStatus: Int,
        var TaxiType: Int,
        var Tunnel: Int,
        var IssuerTel: String,
        var StartPoint: ClsAddress?,
        var EndPoint: ClsAddress?,
        var MidPoint: ClsAddress?,
        var PublishSeq: Int,
        var CarType: String,
        var PriceSpec: Int,
        var Amount: Int,
        var Surcharges: Int,
        var MinAmount: Int,
        var Stations: Int,
        var ReturnTrip: Boolean,
        var PassengerTel: String,
        var DriverID: String,
        var MemberName: String,
        var PassengerNickName: String,
        var DriverTel: String,
        var DriverPlateNO: String,
        var DriverLongitude: Double,
        var DriverLatitude: Double,
        var SendOrderTime: String,
        var PickupDate: String,
        var RemarkTag: String,
        var OnCarTime: String,
        var ActualStartLoc: String,
        var ActualStartLon: Double,
        var ActualStartLat: Double,
        var OrderFinishTime: String,
        var ActualEndLoc: String,
        var ActualEndLon: Double,
        var ActualEndLat: Double,
        var remarks: ArrayList<ClsRemark>,
        var LastDateTime: String,
        var Canceler: String,
        var CancelType: Int,
        var CancelResult: String,
        var RemarkPayMethod: String,
        var OrderRange: Int,
        var Remark: String,
        var PassengerID: String,
        var IsComment: Boolean,
        var ServiceComment: String,
        var ServiceStar: Int,
        var DriverLogo: String,
        var DriverStar: Float,
        var ComplaintID: String,
        var Route: String
) : Parcelable, Serializable {
    // No-argument constructor so Jackson can instantiate before filling fields; every field starts
    // empty or zero except IssueType, which defaults to 1.
    constructor() : this("", 1, "", 0, "", 0, 0, 0, "", null, null, null, 0, "", 0, 0, 0, 0, 0, false, "", "", "", "", "", "", 0.0, 0.0, "", "", "", "", "", 0.0, 0.0, "", "", 0.0, 0.0, ArrayList<ClsRemark>(), "", "", 0, "", "", 0, "", "", false, "", 0, "", 0f, "", "")

    // Joins the dictionary values of all remarks with ",  " and no trailing separator; two remarks
    // A and B give "A,  B", and an empty list gives "".
    val allRemarkTag: String
        get() {
            var result = ""
            for (i in 0 until remarks.size) {
                if (i == remarks.size - 1)
                    result += remarks[i].getDicValue()
                else
                    result += remarks[i].getDicValue() + ",  "
            }
            return result
        }

    private fun getCarTypeString(context: Context, cartype: String): String {
        return when (cartype) {
            "2" -> context.getString(R.string.car_five_person)
            "3" -> context.getString(R.string.car_mix)
            "4" -> context.getString(R.string.car_zhenbao)
            else -> context.getString(R.string.car_all)
        }
    }

    // Only the first two comma-separated codes are read; "2,3" becomes the five-person text, ",
    // ", then the mix text. Any code other than 2, 3 or 4, including an empty CarType, maps to the
    // all-types text.
    fun getCarTypesString(context: Context): String {
        var result = ""
        // A comma-separated CarType describes two car types
        result += if (CarType.contains(",")) {
            val arrayList: List<String> = CarType.split(",")
            getCarTypeString(context, arrayList[0]) + ",  " + getCarTypeString(context, arrayList[1])
        } else {
            getCarTypeString(context, CarType)
        }
        return result
    }

    fun getPriceTypeString(context: Context): String {
        return when (PriceSpec) {
            1 -> context.getString(R.string.price_90)
            6 -> context.getString(R.string.price_85)
            7 -> context.getString(R.string.price_zf)
            else -> ""
        }
    }

    fun getTaxiTypeString(context: Context): String {
        return when (TaxiType) {
            1 -> context.getString(R.string.r_car)
            2 -> context.getString(R.string.g_car)
            3 -> context.getString(R.string.b_car)
            else -> ""
        }
    }

    fun getTunnelTypeString(context: Context): String {
        return when (Tunnel) {
            1 -> context.getString(R.string.r_tunnel)
            2 -> context.getString(R.string.w_tunnel)
            3 -> context.getString(R.string.e_tunnel)
            else -> ""
        }
    }

    // Builds the summary line in a fixed order: taxi type, price, surcharge, car types, tunnel,
    // remark tag, pay method.
    fun getRemarkAnalyze(context: Context): String {
        var result = ""
        // The taxi-type part is always followed by ", " even when it is empty, and the price text
        // is appended directly after it without another separator.
        result += "${getTaxiTypeString(context)}, "
        when (PriceSpec) {
            1 -> result += context.getString(R.string.price_90)
            6 -> result += context.getString(R.string.price_85)
            7 -> result += context.getString(R.string.price_zf)
        }
        // A positive surcharge is shown unless PriceSpec is 5; Surcharges 10 appends ",  加10".
        if (PriceSpec != 5 && Surcharges > 0)
            result += ",  加$Surcharges"
        if (getCarTypesString(context).isNotEmpty())
            result += ",  ${getCarTypesString(context)}"
        if (getTunnelTypeString(context).isNotEmpty())
            result += ",  ${getTunnelTypeString(context)}"
        if (RemarkTag.isNotEmpty())
            result += ",  $RemarkTag"
        // The cash pay method is left out of the summary, so only other methods appear.
        if (RemarkPayMethod.isNotEmpty() && RemarkPayMethod != context.getString(R.string.cash))
            result += ",  $RemarkPayMethod"
        return result
    }

    // Reads mirror writeToParcel one for one, with booleans read back as a byte where any non-zero
    // value means true.
    constructor(parcel: Parcel) : this(
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readParcelable(ClsAddress::class.java.classLoader),
            parcel.readParcelable(ClsAddress::class.java.classLoader),
            parcel.readParcelable(ClsAddress::class.java.classLoader),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readDouble(),
            parcel.readDouble(),
            // A missing remark array yields an empty list
            parcel.readParcelableArray(ClsRemark::class.java.classLoader)?.toMutableList() as? ArrayList<ClsRemark> ?: ArrayList(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString().toString(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readFloat(),
            parcel.readString().toString(),
            parcel.readString().toString()
    )

    // Every field is written in exactly the order the Parcel constructor reads it back; adding,
    // removing or reordering a field here needs the same change there, or later values are read
    // from the wrong offsets.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(TradeNO)
        parcel.writeInt(IssueType)
        parcel.writeString(IssuerNickName)
        parcel.writeInt(OrderType)
        parcel.writeString(ReserveTime)
        parcel.writeInt(OrderStatus)
        parcel.writeInt(TaxiType)
        parcel.writeInt(Tunnel)
        parcel.writeString(IssuerTel)
        // A null point writes a null marker, so the matching readParcelable returns null and the
        // three nullable addresses survive the round trip.
        parcel.writeParcelable(StartPoint, flags)
        parcel.writeParcelable(EndPoint, flags)
        parcel.writeParcelable(MidPoint, flags)
        parcel.writeInt(PublishSeq)
        parcel.writeString(CarType)
        parcel.writeInt(PriceSpec)
        parcel.writeInt(Amount)
        parcel.writeInt(Surcharges)
        parcel.writeInt(MinAmount)
        parcel.writeInt(Stations)
        parcel.writeByte(if (ReturnTrip) 1 else 0)
        parcel.writeString(PassengerTel)
        parcel.writeString(DriverID)
        parcel.writeString(MemberName)
        parcel.writeString(PassengerNickName)
        parcel.writeString(DriverTel)
        parcel.writeString(DriverPlateNO)
        parcel.writeDouble(DriverLongitude)
        parcel.writeDouble(DriverLatitude)
        parcel.writeString(SendOrderTime)
        parcel.writeString(PickupDate)
        parcel.writeString(RemarkTag)
        parcel.writeString(OnCarTime)
        parcel.writeString(ActualStartLoc)
        parcel.writeDouble(ActualStartLon)
        parcel.writeDouble(ActualStartLat)
        parcel.writeString(OrderFinishTime)
        parcel.writeString(ActualEndLoc)
        parcel.writeDouble(ActualEndLon)
        parcel.writeDouble(ActualEndLat)
        parcel.writeParcelableArray(remarks.toTypedArray(), flags)
        parcel.writeString(LastDateTime)
        parcel.writeString(Canceler)
        parcel.writeInt(CancelType)
        parcel.writeString(CancelResult)
        parcel.writeString(RemarkPayMethod)
        parcel.writeInt(OrderRange)
        parcel.writeString(Remark)
        parcel.writeString(PassengerID)
        parcel.writeByte(if (IsComment) 1 else 0)
        parcel.writeString(ServiceComment)
        parcel.writeInt(ServiceStar)
        parcel.writeString(DriverLogo)
        parcel.writeFloat(DriverStar)
        parcel.writeString(ComplaintID)
        parcel.writeString(Route)
    }

    // 0 because no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
    // unmarshalling looks up.
    companion object CREATOR : Parcelable.Creator<ClsOrder> {
        override fun createFromParcel(parcel: Parcel): ClsOrder {
            return ClsOrder(parcel)
        }

        override fun newArray(size: Int): Array<ClsOrder?> {
            return arrayOfNulls(size)
        }
    }
}
