/*
 * Signs the sorted parameters and fetches the detail of one information message, identified by its
 * id and numeric type.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getInfoMsgDetail(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        messageId: String,
        messageType: Int
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.getInfoMessageDetail(passengerId, passengerToken, sign, messageId, messageType)
}
