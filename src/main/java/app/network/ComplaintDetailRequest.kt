package app.network

import com.symetro.passenger.network.ApiResponse

suspend fun getComplaintDetail(
        appId: String,
        locale: String,
        complaintNo: String,
        orderNo: String
): ApiResponse<Any> {
    return ApiClient.instance.apiService.getComplaintDetail(appId, locale, complaintNo, orderNo)
}
