package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * areaCode, newTel and verifyCode are all Strings, so a swapped order compiles unnoticed.
 */
suspend fun editBoundTel(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    areaCode: String,
    newTel: String,
    verifyCode: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.editBoundTel(memberId, sessionToken, RequestSigner.sign(params), areaCode, newTel, verifyCode)
}
