package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * Counts, tip, orderType, carSize and channel are Ints; coordinates, ids and times pass through as
 * Strings.
 */
suspend fun sendOrder(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    departureLocation: String,
    departureLatitude: String,
    departureLongitude: String,
    departureName: String,
    arrivalLocation: String,
    arrivalLatitude: String,
    arrivalLongitude: String,
    arrivalName: String,
    departureTime: String,
    carLevel: String,
    carType: String,
    remark: String,
    couponId: String,
    stopLocation: String,
    stopName: String,
    passengerCount: Int,
    luggageCount: Int,
    tip: Int,
    paymentMethod: String,
    orderType: Int,
    carSize: Int,
    wheelchairCount: Int,
    childSeatCount: Int,
    petCount: Int,
    contactName: String,
    contactTel: String,
    isShared: Boolean,
    cardId: String,
    language: String,
    channel: Int
): ApiResponse<Any> {
    // All 33 arguments are positional and most are Strings, so this order must match
    // apiService.sendOrder exactly; a swapped pair such as latitude and longitude still compiles.
    return ApiClient.instance.apiService.sendOrder(
        memberId, sessionToken, RequestSigner.sign(params),
        departureLocation, departureLatitude, departureLongitude, departureName,
        arrivalLocation, arrivalLatitude, arrivalLongitude, arrivalName,
        departureTime, carLevel, carType,
        remark, couponId, stopLocation, stopName,
        passengerCount, luggageCount, tip, paymentMethod,
        orderType, carSize, wheelchairCount, childSeatCount, petCount,
        contactName, contactTel, isShared, cardId, language, channel
    )
}
