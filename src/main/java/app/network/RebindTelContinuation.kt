package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

/**
 * newBoundTel, password and verifyCode are all Strings, so a swapped order compiles unnoticed.
 */
suspend fun editBoundTel(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    newBoundTel: String,
    password: String,
    verifyCode: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.editBoundTel(memberId, sessionToken, RequestSigner.sign(params), newBoundTel, password, verifyCode)
}
