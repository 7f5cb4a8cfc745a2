/*
 * Fetches one complaint's detail and forwards a signature the caller has already computed, since
 * nothing here signs it.
 */
package app.network

import com.symetro.passenger.network.ApiResponse

suspend fun getComplaintDetail(
        passengerId: String,
        passengerToken: String,
        signature: String,
        complaintId: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.getComplaintDetail(passengerId, passengerToken, signature, complaintId)
}
