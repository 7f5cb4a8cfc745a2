/*
 * Forwards a login request to the shared API client and suspends until its response returns.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * Params reach RequestSigner.sign in sorted key order.
 */
suspend fun login(
    passengerId: String,
    passengerToken: String,
    params: SortedMap<String, Any>,
    tel: String,
    password: String,
    deviceType: Int,
    deviceToken: String
): ApiResponse<Any> {
    // Only params feed the signature; tel, password and the device fields are passed as given.
    return ApiClient.instance.apiService.login(passengerId, passengerToken, RequestSigner.sign(params), tel, password, deviceType, deviceToken)
}
