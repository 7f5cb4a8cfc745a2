/*
 * Coroutine step that loads one page of traffic messages into the fragment. It reads pageSize and
 * pageIndex from the fragment and fetches off the main thread. On success it merges the page into
 * the fragment's messages and advances pageIndex. Every branch ends with refreshList, so the list
 * is redrawn whatever the outcome.
 */
package app.ui.sysmsg

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.ui.sysmsg.TrafficMessageFragment.Companion.refreshList
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsMsg
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrafficMessageLoader(private val fragment: TrafficMessageFragment) {
    suspend operator fun invoke() {
        val response = withContext(Dispatchers.IO) {
            ApiMethods.getInformationMessage(fragment.pageSize, fragment.pageIndex, 2)
        }
        when (response.status) {
            "1" -> {
                val jsonMap = response.jsonResult as Map<String, Any>
                // First page resets the total count and the cached list
                if (fragment.pageIndex == 1) {
                    // Only the first page sets totalCount, so later pages are capped against the
                    // count from that first reply.
                    fragment.totalCount = jsonMap["Count"] as Int
                    fragment.messages.clear()
                }
                var msgList: List<ClsMsg> = emptyList()
                try {
                    val mapper = ObjectMapper()
                    // A malformed Informations value is logged and treated as an empty page, so
                    // the list is redrawn unchanged.
                    msgList = mapper.convertValue(jsonMap["Informations"], ClsMsgListType())
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                // pageIndex moves on only when rows are added. With Count 25 and 20 cached, a page
                // of 10 is appended (30 in all) and pageIndex goes from 3 to 4; once 30 are
                // cached, the next page is dropped.
                if (msgList.isNotEmpty() && fragment.messages.size < fragment.totalCount) {
                    fragment.messages.addAll(msgList)
                    fragment.pageIndex++
                }
                refreshList(fragment)
            }
            // Invalid token: force logout and send the user back to login
            "2", "309" -> {
                fragment.context?.let { ctx ->
                    OrderSocket.instance.disconnect(true)
                    ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        ctx, ctx.getString(R.string.logout),
                        ctx.getString(R.string.token_invalid),
                        false, "", LoginRedirectAction(ctx), "", null
                    )
                }
                // The list is redrawn even after a forced logout.
                refreshList(fragment)
            }
            // Locked account: force logout and send the user back to login
            "311", "312" -> {
                fragment.context?.let { ctx ->
                    OrderSocket.instance.disconnect(true)
                    ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        ctx, ctx.getString(R.string.logout),
                        ctx.getString(R.string.account_lock),
                        false, "", LoginRedirectAction(ctx), "", null
                    )
                }
                refreshList(fragment)
            }
            else -> {
                // Status 8888 shows the server's message; any other failure shows get_data_error,
                // in a toast rather than a dialog.
                var msg = response.errorMsg
                if (response.status != "8888") {
                    msg = fragment.getString(R.string.get_data_error)
                }
                Toast.makeText(KTApplication.getInstance(), msg, Toast.LENGTH_SHORT).show()
                refreshList(fragment)
            }
        }
    }
}
