/*
 * Fetches one page of orders using the activity's page size, page number and status filter, and
 * merges it into recordList. Page 1 resets the total count and clears the list, and later pages
 * append to it. Every status branch ends with refreshListState. The two logout branches also
 * disconnect the order socket and clear the stored user preferences.
 */
package app.order.confirm

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.ui.order.OrderListActivity
import com.fasterxml.jackson.databind.ObjectMapper
import app.order.socket.OrderSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun orderListCoroutine(activity: OrderListActivity) {
    val result = withContext(Dispatchers.IO) {
        ApiMethods.getOrderList(activity.pageSize, activity.pageNumber, activity.statusFilter)
    }
    when (result.status) {
        "1" -> {
            var list = listOf<ClsOrder>()
            try {
                // A cast or conversion failure is printed and leaves list empty, so nothing is
                // added and pageNumber stays the same.
                val jsonResult: Map<String, Any> = result.jsonResult as Map<String, Any>
                if (activity.pageNumber == 1) {
                    activity.totalCount = jsonResult["Count"] as Int
                    activity.recordList.clear()
                }
                // The type token keeps the element type ClsOrder for Jackson's conversion.
                list = ObjectMapper().convertValue(jsonResult["Orders"], OrderListTypeToken())
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // The size check runs before adding. With totalCount 25, 20 loaded and 5 returned,
            // pageNumber advances and the list reaches 25. Once 25 are held, any further results
            // are dropped.
            if (list.isNotEmpty() && activity.recordList.size < activity.totalCount) {
                activity.pageNumber++
                activity.recordList.addAll(list)
            }
            activity.refreshListState()
        }
        "2", "309" -> {
            activity.context?.apply {
                OrderSocket.instance.disconnect(true)
                getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                AlertHelper.showConfirmDialog(this, getString(R.string.logout), getString(R.string.token_invalid), false, "", LoginRedirectAction(this), "", null)
            }
            activity.refreshListState()
        }
        "311", "312" -> {
            activity.context?.apply {
                OrderSocket.instance.disconnect(true)
                getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                AlertHelper.showConfirmDialog(this, getString(R.string.logout), getString(R.string.account_lock), false, "", LoginRedirectAction(this), "", null)
            }
            activity.refreshListState()
        }
        else -> {
            var errorMsg = result.errorMsg
            // Only status 8888 shows the server's errorMsg; all other statuses here show
            // get_data_error.
            if (result.status != "8888") {
                errorMsg = activity.getString(R.string.get_data_error)
            }
            Toast.makeText(KTApplication.getInstance(), errorMsg, Toast.LENGTH_SHORT).show()
            activity.refreshListState()
        }
    }
}
