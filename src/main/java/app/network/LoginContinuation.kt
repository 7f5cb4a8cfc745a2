package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * No member id or session token here; params reach RequestSigner.sign in sorted key order.
 */
suspend fun login(
    mobile: String,
    password: String,
    params: SortedMap<String, Any>,
    deviceId: String,
    deviceModel: String,
    loginType: Int,
    appVersion: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.login(mobile, password, RequestSigner.sign(params), deviceId, deviceModel, loginType, appVersion)
}
