package app.network

import com.symetro.passenger.network.ApiResponse

/**
 * Unlike the other calls here, this sends no signed params.
 */
suspend fun updateDeviceToken(
    memberId: String,
    sessionToken: String,
    deviceToken: String,
    deviceType: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.updateDeviceToken(memberId, sessionToken, deviceToken, deviceType)
}
