/*
 * Fetches one page using the fragment's pageSize and pageIndex, applies the result to that
 * fragment's state, and then refreshes its views. Only the network call runs on the IO dispatcher.
 * The result's status picks one branch: success updates the list and paging, the logout statuses
 * clear stored user data and show a login-redirect dialog, and anything else shows a toast.
 * refreshList runs after whichever branch returns normally.
 */
package app.ui.sysmsg

import android.content.Context
import android.widget.Toast
import app.network.ApiMethods
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsMsg
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SysMessageLoader {
    suspend fun load(fragment: SysMessageFragment) {
        // Only the API call leaves the calling coroutine's context; the fragment updates below run
        // back on it.
        val result = withContext(Dispatchers.IO) {
            ApiMethods.getInformationMessage(
                fragment.pageSize,
                fragment.pageIndex,
                1
            )
        }
        when (result.status) {
            "1" -> {
                try {
                    val jsonObject = result.jsonResult as Map<String, Any>
                    // Page 1 counts as a fresh load, so it takes the server total from Count and
                    // drops the old rows before appending.
                    if (fragment.pageIndex == 1) {
                        fragment.totalCount = jsonObject["Count"] as Int
                        fragment.messages.clear()
                    }
                    val objectMapper = ObjectMapper()
                    val messages: kotlin.collections.List<ClsMsg> =
                        objectMapper.convertValue(jsonObject["Informations"], MessageListType())
                    // The check uses the count held before this page is added, and an empty page
                    // leaves pageIndex unchanged. With Count 45 and pageSize 20, pages 1 and 2
                    // bring 40 rows and pageIndex 3. If page 3 returns the last 5, updateViews
                    // then finds 45 of 45 and disables load-more.
                    if (messages.isNotEmpty() && fragment.messages.size < fragment.totalCount) {
                        fragment.messages.addAll(messages)
                        fragment.pageIndex++
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            // session token rejected: log out
            "2", "309" -> {
                val context = SysMessageFragment.contextOf(fragment)
                context?.let {
                    OrderSocket.instance.disconnect(true)
                    // The stored user preferences are wiped before the dialog appears, and the
                    // dialog's confirm action is LoginRedirectAction.
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        it,
                        it.getString(R.string.logout),
                        it.getString(R.string.token_invalid),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                    )
                }
            }
            // account locked: log out
            "311", "312" -> {
                val context = SysMessageFragment.contextOf(fragment)
                context?.let {
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    AlertHelper.showConfirmDialog(
                        it,
                        it.getString(R.string.logout),
                        it.getString(R.string.account_lock),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                    )
                }
            }
            else -> {
                var message = result.errorMsg
                // Only status 8888 shows the server's own errorMsg; every other unmatched status
                // gets the generic get_data_error text.
                if (result.status != "8888") {
                    message = fragment.getString(R.string.get_data_error)
                }
                Toast.makeText(KTApplication.getInstance(), message!!, Toast.LENGTH_SHORT).show()
            }
        }
        // Reached after any branch that returns normally, so the spinners end on error statuses
        // too.
        SysMessageFragment.refreshList(fragment)
    }
}
