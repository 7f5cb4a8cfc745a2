/*
 * Forwards a password change to the shared API service.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun updatePassword(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    oldPwd: String,
    newPwd: String
): ApiResponse<Any> {
    // The signature covers params only, not oldPwd or newPwd as passed.
    return ApiClient.instance.apiService.updatePassword(memberId, sessionToken, RequestSigner.sign(params), oldPwd, newPwd)
}
