/*
 * Files a complaint on the order that tradeNo names, through the shared API service.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun complainOrder(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    complaintType: Int,
    comment: String,
    tradeNo: String
): ApiResponse<Any> {
    // complaintType and comment are passed beside the signature, not into it.
    return ApiClient.instance.apiService.complainOrder(memberId, sessionToken, RequestSigner.sign(params), complaintType, comment, tradeNo)
}
