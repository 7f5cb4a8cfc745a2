package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun getInfoMsgDetail(
        appId: String,
        locale: String,
        pParams: SortedMap<String, Any>,
        orderNo: String,
        carBrand: Int
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.getInfoMessageDetail(appId, locale, sign, orderNo, carBrand)
}
