/*
 * Signs the sorted parameters and asks the API whether the given app type and version need
 * updating.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun checkAppVersion(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        appType: Int,
        appVersion: String
): ApiResponse<Any> {
    // SortedMap keeps key order fixed, so the same parameters always produce the same signature
    // input.
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.checkAppVersion(passengerId, passengerToken, sign, appType, appVersion)
}
