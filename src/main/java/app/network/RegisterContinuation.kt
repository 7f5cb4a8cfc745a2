package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * Unlike login, this sends no member id, and the signed params follow passengerToken
 * directly.
 */
suspend fun register(
    passengerToken: String,
    params: SortedMap<String, Any>,
    tel: String,
    nickname: String,
    gender: String,
    password: String,
    verificationCode: String,
    deviceType: Int,
    deviceToken: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.register(passengerToken, RequestSigner.sign(params), tel, nickname, gender, password, verificationCode, deviceType, deviceToken)
}
