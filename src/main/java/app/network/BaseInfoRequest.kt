package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getBaseInfo(
        appId: String,
        locale: String,
        pParams: SortedMap<String, Any>,
        carModelNo: String,
        infoNo: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.getBaseInfo(appId, locale, sign, carModelNo, infoNo)
}
