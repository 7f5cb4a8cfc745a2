/*
 * Signs the sorted parameters and asks the API to geocode a location, filtered by result type and
 * localised by region and language.
 */
package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun geocoding(
        passengerId: String,
        passengerToken: String,
        pParams: SortedMap<String, Any>,
        location: String,
        result_type: String,
        region: String,
        language: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.geocode(passengerId, passengerToken, sign, location, result_type, region, language)
}
