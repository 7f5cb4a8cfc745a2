/*
 * Signs the sorted parameters and sends the passenger's new nickname, gender and logo to the
 * profile-edit endpoint.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun editMemberInfo(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        nickname: String,
        gender: String,
        logo: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.editPassengerData(passengerId, passengerToken, sign, nickname, gender, logo)
}
