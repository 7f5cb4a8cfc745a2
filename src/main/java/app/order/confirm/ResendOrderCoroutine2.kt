/*
 * Resends an order from OrderListActivity through the API while a loading dialog is shown, then
 * branches on the response status. On success it scrolls the list to the top and refreshes it,
 * then opens WaitDriverActivity for the returned trade number. The auth statuses "2"/"309" and
 * "311"/"312" log the user out the same way order cancelling does. Other failures show a dialog
 * whose text comes from errorCode, or from the server's message for status "8888".
 */
package app.order.confirm

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.symetro.passenger.R.id as ViewIds
import app.db.SysSettingDao
import app.network.ApiMethods
import app.util.AlertHelper
import app.util.LoginRedirectAction
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.ui.order.OrderListActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.order.socket.OrderSocket

// 重新发送订单协程
suspend fun OrderListActivity.resendOrderCoroutine2(item: ClsOrder, changeImmediate: Int) {
    // cancelType 4 picks both the resend message here and the flag value 1 passed to resendOrder.
    // Any other cancelType uses "order sending" and 0.
    loadingDialog.showMessage(if (item.cancelType == 4) R.string.resend_ordering else R.string.order_sending)
    val r = withContext(Dispatchers.IO) {
        ApiMethods.resendOrder(item.tradeNO, changeImmediate, if (item.cancelType == 4) 1 else 0)
    }
    // The dialog is dismissed before branching, so it never stays on top of the alerts below.
    loadingDialog.dismiss()
    if (r.status == "1") {
        try {
            // The refresh is skipped while one is already running, so a second refresh does not
            // start on top of it.
            if (findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).state != RefreshState.Refreshing) {
                // The list scrolls only when it has rows.
                if (recordList.size > 0) findViewById<RecyclerView>(ViewIds.rvOrder).scrollToPosition(0)
                findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).autoRefresh()
            }
            // The unchecked cast throws if jsonResult is not a map, and the catch below absorbs
            // that. A missing TradeNO gives "", so no screen is opened.
            val tradeNo = (r.jsonResult as Map<String, String>)["TradeNO"] ?: ""
            if (tradeNo.isNotEmpty()) {
                val intent = Intent(context, WaitDriverActivity::class.java)
                intent.putExtra("para_order_detail", tradeNo)
                intent.putExtra("para_order_detail_flag", 1)
                startActivity(intent)
            }
        } catch (e: Exception) { e.printStackTrace() }
    } else if (r.status == "2" || r.status == "309") {
        context?.let {
            OrderSocket.instance.disconnect(true)
            it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
            AlertHelper.showConfirmDialog(it, it.getString(R.string.logout), it.getString(R.string.token_invalid), false, "", LoginRedirectAction(it), "", null)
        }
    } else if (r.status == "311" || r.status == "312") {
        context?.let {
            OrderSocket.instance.disconnect(true)
            it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
            AlertHelper.showConfirmDialog(it, it.getString(R.string.logout), it.getString(R.string.account_lock), false, "", LoginRedirectAction(it), "", null)
        }
    } else {
        // Status "8888" shows the server's errorMsg directly, and every other status maps
        // errorCode to a local string.
        val msg = if (r.status != "8888") {
            when (r.errorCode) {
                "3" -> getString(R.string.error_order_not_exist)
                "4" -> getString(R.string.error_order_not_belong_to_member)
                "5" -> getString(R.string.error_order_status_not_cancel)
                "6" -> getString(R.string.error_order_appointment)
                "7" -> context.getString(R.string.must_min_current_time)
                "42" -> {
                    // The default of 10 is used when no BookMinTime row exists or its value is
                    // null. For example, a stored "30" puts 30 into the must_min_time message.
                    var minBookingTime = 10
                    val sysSetting = SysSettingDao(context).queryById("BookMinTime")
                    if (sysSetting != null && sysSetting.settingValue != null) minBookingTime = sysSetting.settingValue.toInt()
                    String.format(context.getString(R.string.must_min_time), minBookingTime)
                }
                else -> getString(if (item.cancelType == 4) R.string.error_resend_order else R.string.order_failed)
            }
        } else r.errorMsg
        context?.let { AlertHelper.showConfirmDialog(it, "", msg, false, "", null, "", null) }
    }
}
