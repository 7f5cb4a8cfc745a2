/*
 * Requests cars near a point from the shared API service and returns its response as is.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getNearbyCars(
    memberId: String,
    sessionToken: String,
    params: SortedMap<String, Any>,
    longitude: String,
    latitude: String
): ApiResponse<Any> {
    // The coordinates pass through as strings, unparsed.
    return ApiClient.instance.apiService.getNearbyCars(memberId, sessionToken, RequestSigner.sign(params), longitude, latitude)
}
