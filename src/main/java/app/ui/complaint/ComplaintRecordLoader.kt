/*
 * Fetches one page of complaint records for the current passenger and applies the result to the
 * activity's paging state. The signed request runs on the IO dispatcher, and the response is then
 * handled back in the caller's context. There, page 1 resets the list and total count, later pages
 * append, and the auth-related statuses clear the stored user data and show a logout dialog. Every
 * status branch ends by calling onRefreshRecords, so the activity hears back whatever the outcome.
 */
package app.ui.complaint

import android.content.Context
import app.network.ApiMethods
import app.network.getComplaintList
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.util.RequestSigner
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsComplaint
import com.symetro.passenger.network.ApiResponse
import com.symetro.passenger.ui.complaint.ComplaintRecordActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComplaintRecordLoader(private val activity: ComplaintRecordActivity) {

    suspend operator fun invoke() {
        val response: ApiResponse<Any> = withContext(Dispatchers.IO) {
            val userId = ApiMethods.getPassengerId()
            val token = ApiMethods.getPassengerToken()
            val pageSize = activity.pageSize
            val page = activity.pageIndex
            // Signs the same four values that are passed to getComplaintList below.
            val sign = RequestSigner.sign(
                mapOf(
                    "Passenger_ID" to userId,
                    "Passenger_Token" to token,
                    "PageSize" to pageSize,
                    "PageIndex" to page
                )
            )
            ApiMethods.apiCall { getComplaintList(userId, token, sign, pageSize, page) }
        }

        when (response.status) {
            "1" -> {
                val list: List<ClsComplaint> = try {
                    // Any cast or conversion failure in this block is caught below and yields an
                    // empty list, so nothing is appended and pageIndex does not move.
                    val result = response.jsonResult as Map<String, Any>
                    // Page 1 means a fresh load: the total comes from Count and the old records
                    // are dropped. If conversion fails after this point, the list stays empty.
                    if (activity.pageIndex == 1) {
                        activity.totalCount = result["Count"] as Int
                        activity.complaints.clear()
                    }
                    val json = result["Complaints"]
                    val type = object : TypeReference<List<ClsComplaint>>() {}
                    ObjectMapper().convertValue(json, type)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    emptyList()
                }

                // Appends only while fewer records are held than the total. Example with Count 25
                // and pageSize 10: pages 1 to 3 bring the list to 10, 20 and 25 records and
                // pageIndex to 4. A further load-more finds 25 not below 25 and leaves both
                // unchanged.
                if (list.isNotEmpty() && activity.complaints.size < activity.totalCount) {
                    activity.pageIndex += 1
                    activity.complaints.addAll(list)
                }

                ComplaintRecordActivity.onRefreshRecords(activity)
            }
            "2", "309" -> {
                // With no context, the socket disconnect, data clearing and dialog are all
                // skipped, but onRefreshRecords still runs.
                activity.context?.let { ctx ->
                    OrderSocket.instance.disconnect(true)
                    ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        ctx,
                        ctx.getString(R.string.logout),
                        ctx.getString(R.string.token_invalid),
                        false,
                        "",
                        LoginRedirectAction(ctx),
                        "",
                        null
                    )
                }
                ComplaintRecordActivity.onRefreshRecords(activity)
            }
            "311", "312" -> {
                activity.context?.let { ctx ->
                    OrderSocket.instance.disconnect(true)
                    ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        ctx,
                        ctx.getString(R.string.logout),
                        ctx.getString(R.string.account_lock),
                        false,
                        "",
                        LoginRedirectAction(ctx),
                        "",
                        null
                    )
                }
                ComplaintRecordActivity.onRefreshRecords(activity)
            }
            else -> {
                // The server's own message is shown only for status "8888"
                val msg = if (response.status == "8888") {
                    response.errorMsg
                } else {
                    activity.getString(R.string.get_data_error)
                }
                AlertHelper.showAlert(activity.context, msg)
                ComplaintRecordActivity.onRefreshRecords(activity)
            }
        }
    }
}
