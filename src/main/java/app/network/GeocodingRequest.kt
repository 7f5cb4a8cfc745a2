package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun geocoding(
        appId: String,
        locale: String,
        pParams: SortedMap<String, Any>,
        address: String,
        region: String,
        componentRestrictions: String,
        key: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.geocode(appId, locale, sign, address, region, componentRestrictions, key)
}
