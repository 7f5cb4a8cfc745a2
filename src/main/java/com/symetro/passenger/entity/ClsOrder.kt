/*
 * ClsOrder holds one order as a flat set of mutable fields that Jackson fills from JSON, that
 * Android passes between components as a Parcelable, and that Java serialization can also carry.
 * The no-argument constructor gives an instance with placeholder values that stand until a field
 * is assigned. Helper methods read coded fields and return localized text through a Context, and
 * getRemarkAnalyze combines several of those helpers into one summary line. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order and with matching types, or
 * every later field reads back shifted.
 */
package com.symetro.passenger.entity

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.symetro.passenger.R
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Jackson binds the fields directly, so JSON keys must match the @JsonProperty names exactly (for
 * example "TradeNO"), and with getters hidden the computed allRemarkTag is not serialized.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClsOrder(
        @field:JsonProperty("TradeNO") var tradeNO: String,
        @field:JsonProperty("IssueType") var issueType: Int,
        @field:JsonProperty("IssuerNickName") var issuerNickName: String,
        @field:JsonProperty("OrderType") var orderType: Int,
        @field:JsonProperty("ReserveTime") var reserveTime: String,
        @field:JsonProperty("OrderStatus") var orderStatus: Int,
        @field:JsonProperty("TaxiType") var taxiType: Int,
        @field:JsonProperty("Tunnel") var tunnel: Int,
        @field:JsonProperty("IssuerTel") var issuerTel: String,
        @field:JsonProperty("StartPoint") var startPoint: ClsAddress?,
        @field:JsonProperty("EndPoint") var endPoint: ClsAddress?,
        @field:JsonProperty("MidPoint") var midPoint: ClsAddress?,
        @field:JsonProperty("PublishSeq") var publishSeq: Int,
        @field:JsonProperty("CarType") var carType: String,
        @field:JsonProperty("PriceSpec") var priceSpec: Int,
        @field:JsonProperty("Amount") var amount: Int,
        @field:JsonProperty("Surcharges") var surcharges: Int,
        @field:JsonProperty("MinAmount") var minAmount: Int,
        @field:JsonProperty("Stations") var stations: Int,
        @field:JsonProperty("ReturnTrip") var returnTrip: Boolean,
        @field:JsonProperty("PassengerTel") var passengerTel: String,
        @field:JsonProperty("DriverID") var driverID: String,
        @field:JsonProperty("MemberName") var memberName: String,
        @field:JsonProperty("PassengerNickName") var passengerNickName: String,
        @field:JsonProperty("DriverTel") var driverTel: String,
        @field:JsonProperty("DriverPlateNO") var driverPlateNO: String,
        @field:JsonProperty("DriverLongitude") var driverLongitude: Double,
        @field:JsonProperty("DriverLatitude") var driverLatitude: Double,
        @field:JsonProperty("SendOrderTime") var sendOrderTime: String,
        @field:JsonProperty("PickupDate") var pickupDate: String,
        @field:JsonProperty("RemarkTag") var remarkTag: String,
        @field:JsonProperty("OnCarTime") var onCarTime: String,
        @field:JsonProperty("ActualStartLoc") var actualStartLoc: String,
        @field:JsonProperty("ActualStartLon") var actualStartLon: Double,
        @field:JsonProperty("ActualStartLat") var actualStartLat: Double,
        @field:JsonProperty("OrderFinishTime") var orderFinishTime: String,
        @field:JsonProperty("ActualEndLoc") var actualEndLoc: String,
        @field:JsonProperty("ActualEndLon") var actualEndLon: Double,
        @field:JsonProperty("ActualEndLat") var actualEndLat: Double,
        var remarks: ArrayList<ClsRemark>,
        @field:JsonProperty("LastDateTime") var lastDateTime: String,
        @field:JsonProperty("Canceler") var canceler: String,
        @field:JsonProperty("CancelType") var cancelType: Int,
        @field:JsonProperty("CancelResult") var cancelResult: String,
        @field:JsonProperty("RemarkPayMethod") var remarkPayMethod: String,
        @field:JsonProperty("OrderRange") var orderRange: Int,
        @field:JsonProperty("Remark") var remark: String,
        @field:JsonProperty("PassengerID") var passengerID: String,
        @field:JsonProperty("IsComment") var isComment: Boolean,
        @field:JsonProperty("ServiceComment") var serviceComment: String,
        @field:JsonProperty("ServiceStar") var serviceStar: Int,
        @field:JsonProperty("DriverLogo") var driverLogo: String,
        @field:JsonProperty("DriverStar") var driverStar: Float,
        @field:JsonProperty("ComplaintID") var complaintID: String,
        @field:JsonProperty("Route") var route: String
) : Parcelable, Serializable {
    // Every string starts empty, the three points start null, remarks starts as an empty list so
    // allRemarkTag returns an empty string, and issueType defaults to 1 while the other numbers
    // default to zero.
    constructor() : this("", 1, "", 0, "", 0, 0, 0, "", null, null, null, 0, "", 0, 0, 0, 0, 0, false, "", "", "", "", "", "", 0.0, 0.0, "", "", "", "", "", 0.0, 0.0, "", "", 0.0, 0.0, ArrayList<ClsRemark>(), "", "", 0, "", "", 0, "", "", false, "", 0, "", 0f, "", "")

    // Joins the dicValue of each remark with a comma and two spaces. For example, remarks with
    // values A, B and C give "A,  B,  C", a single remark gives just its value, and an empty list
    // gives an empty string. With field visibility ANY, the remarks list is bound under the JSON
    // key "remarks" because it has no @JsonProperty name.
    val allRemarkTag: String
        get() {
            var result = ""
            for (i in 0 until remarks.size) {
                // Only the last element skips the separator, so the result never ends with ",  ".
                if (i == remarks.size - 1)
                    result += remarks[i].dicValue
                else
                    result += remarks[i].dicValue + ",  "
            }
            return result
        }

    // Maps a single car code. Only "2", "3" and "4" have their own strings; any other value,
    // including an empty string, falls back to car_all.
    private fun getCarTypeString(context: Context, cartype: String): String {
        return when (cartype) {
            "2" -> context.getString(R.string.car_five_person)
            "3" -> context.getString(R.string.car_mix)
            "4" -> context.getString(R.string.car_zhenbao)
            else -> context.getString(R.string.car_all)
        }
    }

    // A plain code is mapped once. With a comma, only the first two pieces are used, so "2,3"
    // gives the car_five_person and car_mix texts joined by ",  ", and "2,3,4" drops the "4". A
    // trailing comma as in "2," makes the second piece empty, which maps to car_all. A value that
    // is only "," or has no second piece after splitting cannot occur here, because split on a
    // string containing a comma always yields at least two pieces.
    fun getCarTypesString(context: Context): String {
        var result = ""
        // A comma-separated CarType describes two car types
        result += if (carType.contains(",")) {
            val arrayList: List<String> = carType.split(",")
            getCarTypeString(context, arrayList[0]) + ",  " + getCarTypeString(context, arrayList[1])
        } else {
            getCarTypeString(context, carType)
        }
        return result
    }

    // Only priceSpec values 1, 6 and 7 have text; every other value gives an empty string.
    fun getPriceTypeString(context: Context): String {
        return when (priceSpec) {
            1 -> context.getString(R.string.price_90)
            6 -> context.getString(R.string.price_85)
            7 -> context.getString(R.string.price_zf)
            else -> ""
        }
    }

    // Only taxiType values 1, 2 and 3 have text; other values give an empty string, which
    // getRemarkAnalyze still places before its first separator.
    fun getTaxiTypeString(context: Context): String {
        return when (taxiType) {
            1 -> context.getString(R.string.r_car)
            2 -> context.getString(R.string.g_car)
            3 -> context.getString(R.string.b_car)
            else -> ""
        }
    }

    // Only tunnel values 1, 2 and 3 have text; other values give an empty string, so
    // getRemarkAnalyze leaves the tunnel part out.
    fun getTunnelTypeString(context: Context): String {
        return when (tunnel) {
            1 -> context.getString(R.string.r_tunnel)
            2 -> context.getString(R.string.w_tunnel)
            3 -> context.getString(R.string.e_tunnel)
            else -> ""
        }
    }

    // Builds a summary from the taxi, price, surcharge, car, tunnel, tag and payment parts. For
    // example, taxiType 2, priceSpec 6, surcharges 0, carType "3", tunnel 0, an empty remarkTag
    // and a remarkPayMethod equal to the cash string give "<g_car>, <price_85>,  <car_mix>".
    fun getRemarkAnalyze(context: Context): String {
        var result = ""
        // The taxi text and ", " are always added, even when the taxi text is empty.
        result += "${getTaxiTypeString(context)}, "
        // Uses the same mapping as getPriceTypeString, and is appended directly after the ", "
        // above with no separator of its own.
        when (priceSpec) {
            1 -> result += context.getString(R.string.price_90)
            6 -> result += context.getString(R.string.price_85)
            7 -> result += context.getString(R.string.price_zf)
        }
        // The surcharge is shown only when it is positive and priceSpec is not 5. For example,
        // priceSpec 1 with surcharges 20 appends ",  加20" after the price_90 text.
        if (priceSpec != 5 && surcharges > 0)
            result += ",  加$surcharges"
        // getCarTypesString is called twice here, once to test and once to append; both calls
        // return the same text for the same carType.
        if (getCarTypesString(context).isNotEmpty())
            result += ",  ${getCarTypesString(context)}"
        // As with the car types, the tunnel text is computed twice and appended only when it is
        // not empty.
        if (getTunnelTypeString(context).isNotEmpty())
            result += ",  ${getTunnelTypeString(context)}"
        if (remarkTag.isNotEmpty())
            result += ",  $remarkTag"
        // The comparison is an exact string match against the current locale's cash resource, so a
        // pay method stored in another language or spelling is still shown.
        if (remarkPayMethod.isNotEmpty() && remarkPayMethod != context.getString(R.string.cash))
            result += ",  $remarkPayMethod"
        return result
    }

    // Reads fields in exactly the order writeToParcel writes them. readString().toString() turns a
    // null string into the text "null" rather than keeping it null. Booleans come back as true for
    // any non-zero byte.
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

    // Every field except allRemarkTag is written, in the same order the Parcel constructor reads
    // them back. Adding or reordering a field means changing both places identically.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tradeNO)
        parcel.writeInt(issueType)
        parcel.writeString(issuerNickName)
        parcel.writeInt(orderType)
        parcel.writeString(reserveTime)
        parcel.writeInt(orderStatus)
        parcel.writeInt(taxiType)
        parcel.writeInt(tunnel)
        parcel.writeString(issuerTel)
        // writeParcelable accepts null, so a missing point is written as a null marker and comes
        // back as null from readParcelable.
        parcel.writeParcelable(startPoint, flags)
        parcel.writeParcelable(endPoint, flags)
        parcel.writeParcelable(midPoint, flags)
        parcel.writeInt(publishSeq)
        parcel.writeString(carType)
        parcel.writeInt(priceSpec)
        parcel.writeInt(amount)
        parcel.writeInt(surcharges)
        parcel.writeInt(minAmount)
        parcel.writeInt(stations)
        // Booleans travel as a byte, 1 or 0, because the reader compares the byte with zero.
        parcel.writeByte(if (returnTrip) 1 else 0)
        parcel.writeString(passengerTel)
        parcel.writeString(driverID)
        parcel.writeString(memberName)
        parcel.writeString(passengerNickName)
        parcel.writeString(driverTel)
        parcel.writeString(driverPlateNO)
        parcel.writeDouble(driverLongitude)
        parcel.writeDouble(driverLatitude)
        parcel.writeString(sendOrderTime)
        parcel.writeString(pickupDate)
        parcel.writeString(remarkTag)
        parcel.writeString(onCarTime)
        parcel.writeString(actualStartLoc)
        parcel.writeDouble(actualStartLon)
        parcel.writeDouble(actualStartLat)
        parcel.writeString(orderFinishTime)
        parcel.writeString(actualEndLoc)
        parcel.writeDouble(actualEndLon)
        parcel.writeDouble(actualEndLat)
        // The list is written as a typed array and read back with readParcelableArray, so the
        // ClsRemark elements must themselves be Parcelable.
        parcel.writeParcelableArray(remarks.toTypedArray(), flags)
        parcel.writeString(lastDateTime)
        parcel.writeString(canceler)
        parcel.writeInt(cancelType)
        parcel.writeString(cancelResult)
        parcel.writeString(remarkPayMethod)
        parcel.writeInt(orderRange)
        parcel.writeString(remark)
        parcel.writeString(passengerID)
        // Written as a 1 or 0 byte, the same way as returnTrip.
        parcel.writeByte(if (isComment) 1 else 0)
        parcel.writeString(serviceComment)
        parcel.writeInt(serviceStar)
        parcel.writeString(driverLogo)
        parcel.writeFloat(driverStar)
        parcel.writeString(complaintID)
        parcel.writeString(route)
    }

    // Returns 0, so no special content such as file descriptors is reported.
    override fun describeContents(): Int {
        return 0
    }

    // Android locates the creator of a Parcelable through a static field named CREATOR, which this
    // named companion object provides.
    companion object CREATOR : Parcelable.Creator<ClsOrder> {
        override fun createFromParcel(parcel: Parcel): ClsOrder {
            // Delegates to the Parcel constructor, so reading follows the field order defined
            // there.
            return ClsOrder(parcel)
        }

        override fun newArray(size: Int): Array<ClsOrder?> {
            // The new array holds only nulls until the framework fills each slot with
            // createFromParcel.
            return arrayOfNulls(size)
        }
    }
}
