/*
 * Signs the caller's sorted parameters, then fetches base info through the shared API service,
 * passing the ad and remark update timestamps.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getBaseInfo(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        adUpdateDateTime: String,
        remarkUpdateDateTime: String
): ApiResponse<Any> {
    // The signature covers only pParams; the explicit arguments are passed separately.
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.getBaseInfo(passengerId, passengerToken, sign, adUpdateDateTime, remarkUpdateDateTime)
}
