/*
 * Places a ride order. The caller's params are turned into a map of strings and signed, while the
 * location, pricing and trip fields go to the shared API service's sendOrder as separate
 * arguments. The call suspends until the response arrives and returns it unchanged.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * Fields follow PassengerApi.sendOrder in order. Mid* may be null (no via point): they are signed
 * as "null" and sent as empty fields, as the API expects.
 */
suspend fun sendOrder(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any?>,
    startLocation: String,
    startLocationDtl: String,
    startLongitude: String,
    startLatitude: String,
    startIssuerLocation: String,
    midLocation: String?,
    midLocationDtl: String?,
    midLongitude: String?,
    midLatitude: String?,
    midIssuerLocation: String?,
    endLocation: String,
    endLocationDtl: String,
    endLongitude: String,
    endLatitude: String,
    endIssuerLocation: String,
    tunnel: Int,
    orderType: Int,
    taxiType: Int,
    carType: String,
    stations: Int,
    priceSpec: Int,
    amount: Int,
    surcharges: Int,
    minAmount: Int,
    remarkTag: String,
    reserveTime: String,
    returnTrip: Boolean,
    remarkPayMethod: String,
    remark: String,
    orderRange: Int
): ApiResponse<Any> {
    // mapValues keeps the sorted key order while turning each value into text, so 1200 becomes
    // "1200" and true becomes "true". Only params feed the signature, and the field arguments are
    // not compared with it.
    return ApiClient.instance.apiService.sendOrder(
        memberId, sessionToken, RequestSigner.sign(params.mapValues { "${it.value}" }),
        startLocation, startLocationDtl, startLongitude, startLatitude, startIssuerLocation,
        midLocation ?: "", midLocationDtl ?: "", midLongitude ?: "", midLatitude ?: "", midIssuerLocation ?: "",
        endLocation, endLocationDtl, endLongitude, endLatitude, endIssuerLocation,
        tunnel, orderType, taxiType, carType, stations, priceSpec, amount, surcharges, minAmount,
        remarkTag, reserveTime, returnTrip, remarkPayMethod, remark, orderRange
    )
}
