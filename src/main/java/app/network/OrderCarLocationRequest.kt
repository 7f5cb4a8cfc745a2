/*
 * Signs the sorted parameters and fetches the current car location for the given order number.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getOrderCarLocation(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        orderNo: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.getOrderCarLocation(passengerId, passengerToken, sign, orderNo)
}
