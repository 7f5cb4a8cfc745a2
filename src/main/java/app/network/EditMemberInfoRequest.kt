package app.network

import com.symetro.passenger.network.ApiResponse
import app.util.RequestSigner
import java.util.SortedMap

suspend fun editMemberInfo(
        appId: String,
        locale: String,
        pParams: SortedMap<String, Any>,
        pfName: String,
        pfPhone: String,
        pfEmail: String
): ApiResponse<Any> {
    val sign = RequestSigner.sign(pParams)
    return ApiClient.instance.apiService.editPassengerData(appId, locale, sign, pfName, pfPhone, pfEmail)
}
