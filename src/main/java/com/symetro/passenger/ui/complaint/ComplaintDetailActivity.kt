/*
 * Shows one complaint fetched by the id passed in the starting Intent. onCreate wires the views
 * and hides both the content and reload panels. loadComplaintDetail then signs and sends the
 * request off the main thread; on status "1" it stores the parsed ClsComplaint in complaint and
 * calls refreshViews to fill the screen. Other statuses either log the user out (socket
 * disconnect, cleared user preferences, login dialog) or show the reload panel with an alert. The
 * reload link retries with complaintId, and the trip row reads the trade number from complaint.
 */
package com.symetro.passenger.ui.complaint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.network.ApiMethods
import app.network.getComplaintDetail
import app.order.socket.OrderSocket
import app.ui.base.BaseActivity
import app.ui.complaint.ComplaintDetailFinishCallback
import app.util.AlertHelper
import app.util.DateFormatter
import app.util.JsonConverter
import app.util.LoginRedirectAction
import app.util.NetworkHelper
import app.util.RequestSigner
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsComplaint
import com.symetro.passenger.network.ApiResponse
import com.symetro.passenger.ui.order.EndTripActivity
import kotlinx.android.synthetic.main.activity_complaint_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComplaintDetailActivity : BaseActivity() {
    private var complaint: ClsComplaint? = null
    private var complaintId:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_detail)
        ivLeftBack.setOnClickListener { finish() }
        tvTitle.text = getString(R.string.complaint_record_detail)
        // Both panels start hidden, so nothing shows until a load succeeds or fails.
        llContainer.visibility = View.GONE
        llReLoading.visibility = View.GONE
        rl_address_container.setOnClickListener(tradeDetailClickListener)
        tvReloading.setOnClickListener { loadComplaintDetail() }

        // Without the id no request is made, complaintId stays null and only the dialog appears.
        if (intent == null || !intent.hasExtra("para_complaint_id")) {
            //展示alert后退出此页面
            AlertHelper.showConfirmDialog(context, "", getString(R.string.get_para_fail),
                    false, "", ComplaintDetailFinishCallback(this@ComplaintDetailActivity), "", null)
            return
        }
        // If the extra exists but is not a String this is null, and the request later sends it as
        // an empty id.
        complaintId = intent.getStringExtra("para_complaint_id")

        loadComplaintDetail()
    }

    private fun loadComplaintDetail() {
        // When offline no request is sent and the reload panel appears; tapping tvReloading calls
        // this method again.
        if (!NetworkHelper.isNetworkAvailable(context, false)) {
            Toast.makeText(KTApplication.getInstance(), R.string.please_check_network, Toast.LENGTH_SHORT).show()
            llContainer.visibility = View.GONE
            llReLoading.visibility = View.VISIBLE
            return
        }
        launch {
            loadingDialog.show(R.string.loading)
            // Signing and the network call run on the IO dispatcher, and the response is handled
            // once the coroutine leaves withContext.
            val response: ApiResponse<Any> = withContext(Dispatchers.IO) {
                val id = complaintId ?: ""
                val passengerId = ApiMethods.getPassengerId()
                val passengerToken = ApiMethods.getPassengerToken()
                //按请求参数生成签名
                val sign = RequestSigner.sign(mapOf("Passenger_ID" to passengerId,
                        "Passenger_Token" to passengerToken, "ComplaintID" to id))
                // The sign covers exactly the three values passed here: passenger id, token and
                // complaint id.
                ApiMethods.apiCall { getComplaintDetail(passengerId, passengerToken, sign, id) }
            }
            loadingDialog.dismiss()
            when (response.status) {
                "1" -> {
                    try {
                        // Only this branch sets complaint; any error from the conversion or from
                        // filling the views is caught and printed.
                        complaint = JsonConverter.convertValue(response.jsonResult, ClsComplaint::class.java)
                        refreshViews(this@ComplaintDetailActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                }
                "2",
                "309" -> {
                    //帐号未登录或token失效
                    context?.let {
                        // Both logout branches do the same teardown: close the order socket, wipe
                        // the KT_Keeper_User preferences, then show a dialog whose action is
                        // LoginRedirectAction. Only the message string differs between them.
                        OrderSocket.instance.disconnect(true)
                        it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                        AlertHelper.showConfirmDialog(it, it.getString(R.string.logout),
                                it.getString(R.string.token_invalid), false, "", LoginRedirectAction(it), "", null)
                    }
                }
                "311",
                "312" -> {
                    //帐号锁定
                    context?.let {
                        OrderSocket.instance.disconnect(true)
                        it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                        AlertHelper.showConfirmDialog(it, it.getString(R.string.logout),
                                it.getString(R.string.account_lock), false, "", LoginRedirectAction(it), "", null)
                    }
                }
                else -> {
                    llContainer.visibility = View.GONE
                    llReLoading.visibility = View.VISIBLE
                    // Status "8888" shows the server's errorMsg; any other unhandled status, e.g.
                    // "500", shows the generic get_data_error text.
                    val msg = when (response.status) {
                        "8888" -> response.errorMsg
                        else -> getString(R.string.get_data_error)
                    }
                    AlertHelper.showAlert(context, msg)
                }
            }
        }
    }

    /**
     * 刷新视图
     **/
    companion object {
        /**
         * It is kept in the companion and handed the activity. Inside activity.apply the synthetic
         * view names resolve against that activity, and the return below leaves refreshViews
         * entirely, not just the lambda.
         */
        fun refreshViews(activity: ComplaintDetailActivity) {
            activity.apply {
                if (activity.complaint == null) {
                    llContainer.visibility = View.GONE
                    llReLoading.visibility = View.VISIBLE
                    return
                } else {
                    llContainer.visibility = View.VISIBLE
                    llReLoading.visibility = View.GONE
                }
                val complaint = activity.complaint
                // Inside this apply, names such as startPoint, status and comment are fields of
                // the complaint.
                complaint?.apply {
                    tvOrderTime.text = DateFormatter.format(sendOrderTime, "yyyy-MM-dd HH:mm")
                    tvStartPoint.text = startPoint
                    tvEndPoint.text = endPoint
                    // The optional rows, middle point and plate, are shown only when their text is
                    // non-empty.
                    if (midPoint.isNotEmpty()) {
                        llMiddlePointContainer.visibility = View.VISIBLE
                        tvMiddlePoint.text = midPoint
                    } else {
                        llMiddlePointContainer.visibility = View.GONE
                    }
                    if (driverPlateNO.isNotEmpty()) {
                        llPlateContainer.visibility = View.VISIBLE
                        tvPlate.text = driverPlateNO
                        // The icon follows taxiType: 1 gives red, 2 gives green, and any other
                        // value gives blue.
                        when (taxiType) {
                            1 -> {
                                //红色
                                ivTaxiType.setImageResource(R.drawable.icon_book_red)
                            }
                            2 -> {
                                //绿色
                                ivTaxiType.setImageResource(R.drawable.icon_book_green)
                            }
                            else -> {
                                //蓝色
                                ivTaxiType.setImageResource(R.drawable.icon_book_blue)
                            }
                        }

                    } else {
                        llPlateContainer.visibility = View.GONE
                    }
                    tvContent.text = comment
                    tvTime.text = DateFormatter.format(createDateTime, "yyyy-MM-dd HH:mm")
                    // Statuses 0 to 3 each have their own label; any other value, e.g. 7, falls
                    // back to the status 2 label.
                    val statusId = when (status) {
                        0 -> R.string.complaint_status_0
                        1 -> R.string.complaint_status_1
                        2 -> R.string.complaint_status_2
                        3 -> R.string.complaint_status_3
                        else -> R.string.complaint_status_2
                    }
                    tvStatus.text = activity.getString(statusId)
                    // The result block appears for every status except 0 and 1, so an unknown
                    // status such as 7 also shows processResult and the update time.
                    if (status == 0 || status == 1) {
                        llResultContainer.visibility = View.GONE
                    } else {
                        llResultContainer.visibility = View.VISIBLE
                        tvResult.text = processResult
                        tvResultTime.text = DateFormatter.format(updateDateTime, "yyyy-MM-dd HH:mm")
                    }
                }
            }
        }
    }

    //点击查看行程单
    private var tradeDetailClickListener = object : View.OnClickListener {
        // complaint?.tradeNO is null until a detail load has succeeded, and EndTripActivity then
        // receives a null para_order_detail extra.
        override fun onClick(v: View) {
            val intent = Intent(context, EndTripActivity::class.java)
            intent.putExtra("para_order_detail", complaint?.tradeNO)
            startActivity(intent)
        }
    }

}
