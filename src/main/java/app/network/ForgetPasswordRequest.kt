/*
 * Resets a password for a mobile number using a verification code. It signs the sorted parameters
 * and forwards them with the new password.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun forgetPsw(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        clientMobile: String,
        verifyNum: String,
        clientPass: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.forgotPassword(passengerId, passengerToken, sign, clientMobile, verifyNum, clientPass)
}
