package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * Like login, this sends no member id or session token, and the signed params follow mobile
 * directly.
 */
suspend fun register(
    mobile: String,
    params: SortedMap<String, Any>,
    verifyCode: String,
    password: String,
    nickname: String,
    deviceId: String,
    deviceModel: String,
    loginType: Int,
    appVersion: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.register(mobile, RequestSigner.sign(params), verifyCode, password, nickname, deviceId, deviceModel, loginType, appVersion)
}
