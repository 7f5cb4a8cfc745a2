/*
 * Fetches one page of complaints using the given page size and number, with a signature the caller
 * has already computed.
 */
package app.network

import com.symetro.passenger.network.ApiResponse

suspend fun getComplaintList(
        passengerId: String,
        passengerToken: String,
        signature: String,
        pageSize: Int,
        pageNumber: Int
): ApiResponse<Any> {
    return ApiClient.instance.apiService.getComplaintList(passengerId, passengerToken, signature, pageSize, pageNumber)
}
