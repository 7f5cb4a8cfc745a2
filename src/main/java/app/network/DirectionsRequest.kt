/*
 * Signs the sorted parameters and requests a route from origin to destination, with optional
 * waypoints, for a region and language.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun directions(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, out Any>,
        origin: String,
        destination: String,
        waypoints: String?,
        region: String,
        language: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    // A null waypoints value is sent as an empty string, so the service always receives the
    // argument.
    return ApiClient.instance.apiService.getDirections(passengerId, passengerToken, sign, origin, destination, waypoints ?: "", region, language)
}
