package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * deviceId is an Int here, while login and register take a String.
 */
suspend fun logout(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    deviceId: Int
): ApiResponse<Any> {
    return ApiClient.instance.apiService.logout(memberId, sessionToken, RequestSigner.sign(params), deviceId)
}
