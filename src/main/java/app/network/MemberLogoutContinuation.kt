package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * deviceType goes out as "DeviceType" here, while login and register send "Device_Type".
 */
suspend fun logout(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    deviceType: Int
): ApiResponse<Any> {
    return ApiClient.instance.apiService.logout(memberId, sessionToken, RequestSigner.sign(params), deviceType)
}
