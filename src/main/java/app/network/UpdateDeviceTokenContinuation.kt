package app.network

import com.symetro.passenger.network.ApiResponse

/**
 * Unlike the other calls here, the caller signs the params and passes the signature.
 */
suspend fun updateDeviceToken(
    memberId: String,
    sessionToken: String,
    signature: String,
    deviceToken: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.updateDeviceToken(memberId, sessionToken, signature, deviceToken)
}
