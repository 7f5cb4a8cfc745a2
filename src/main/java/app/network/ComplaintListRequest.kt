package app.network

import com.symetro.passenger.network.ApiResponse

suspend fun getComplaintList(
        appId: String,
        locale: String,
        orderNo: String,
        pageIdx: Int,
        pageSize: Int
): ApiResponse<Any> {
    return ApiClient.instance.apiService.getComplaintList(appId, locale, orderNo, pageIdx, pageSize)
}
