/*
 * Fetches one information message, chosen by id and type from intent extras, and fills a detail
 * screen with its title, release time, content, and optional address and picture. getSysInfoDetail
 * first checks connectivity, then runs the request on the IO dispatcher inside a coroutine and
 * switches on the response status. The statuses lead to four outcomes: the filled content view, a
 * logout on an invalid session, a logout on account lock, or the reload panel with an error
 * dialog. The parsed message is kept in a field so the location icon can open a map with its
 * coordinates. The reload text calls the same fetch again.
 */
package com.symetro.passenger.ui.sysmessage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.entity.ClsMsg
import com.symetro.passenger.ui.map.LocationMapActivity
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
import app.network.getInfoMsgDetail
import app.order.socket.OrderSocket
import app.ui.base.BaseActivity
import app.util.AlertHelper
import app.util.DateFormatter
import app.util.JsonConverter
import app.util.LoginRedirectAction
import app.util.NetworkHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.SortedMap

class SysMessageDetailActivity : BaseActivity() {
    /**
     * Null until a successful response parses; the location listener does nothing while it is
     * null.
     */
    var message: ClsMsg? = null
    /**
     * Stays "" when the extra is missing, and is sent as-is in the request.
     */
    var infoId: String = ""
    /**
     * Defaults to 1 both when the extra is absent and when getIntExtra finds no int.
     */
    var infoType = 1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_info_detail)
        
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.sys_information_detail)
        // Content and reload panel both start hidden; the request outcome decides which one
        // appears.
        findViewById<ScrollView>(ViewIds.svSysInfo).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.llReLoading).visibility = View.GONE
        
        if (intent != null) {
            //get extra data
            if (intent.hasExtra("para_sys_info_id"))
                infoId = intent.getStringExtra("para_sys_info_id") ?: ""
            if (intent.hasExtra("para_sys_info_type"))
                infoType = intent.getIntExtra("para_sys_info_type", 1)
        }

        getSysInfoDetail()

        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(ViewIds.tvReloading).setOnClickListener {
            getSysInfoDetail()
        }
        findViewById<ImageView>(ViewIds.ivLocation).setOnClickListener(locationClickListener)
    }

    /**
     * Copies the loaded message's location text and coordinates into a ClsAddress and hands it to
     * LocationMapActivity as a Parcelable extra.
     */
    val locationClickListener = View.OnClickListener {
        if (message != null) {
            val addressData = ClsAddress()

            addressData.locationDtl = message!!.location
            addressData.latitude = message!!.latitude
            addressData.longitude = message!!.longitude

            val intent = Intent(context, LocationMapActivity::class.java)
            intent.putExtra("para_data_address", addressData as Parcelable)
            startActivity(intent)
        }
    }

    fun getSysInfoDetail() {
        // When offline, no request is made; a toast and the reload panel are shown instead.
        if (!NetworkHelper.isNetworkAvailable(context, false)) {
            Toast.makeText(KTApplication.getInstance(), R.string.please_check_network, Toast.LENGTH_SHORT).show()
            findViewById<ScrollView>(ViewIds.svSysInfo).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llReLoading).visibility = View.VISIBLE
            return
        }

        launch {
            loadingDialog.show(R.string.loading)

            // 在IO线程执行网络请求
            val response = withContext(Dispatchers.IO) {
                val passengerId = ApiMethods.getPassengerId()
                val passengerToken = ApiMethods.getPassengerToken()

                // sortedMapOf gives a key-ordered map, so the parameters iterate as InformationID,
                // InformationType, Passenger_ID, Passenger_Token, whatever the insertion order.
                val requestParams: SortedMap<String, Any> = sortedMapOf()
                // 在线程中创建map对象
                requestParams["Passenger_ID"] = passengerId
                requestParams["Passenger_Token"] = passengerToken
                requestParams["InformationID"] = infoId
                requestParams["InformationType"] = infoType

                // The value returned by apiCall becomes response, which the main-thread code below
                // reads after withContext returns.
                ApiMethods.apiCall { getInfoMsgDetail(
                    passengerId, passengerToken, requestParams,
                    infoId, infoType
                ) }
            }

            // Dismissed before the status switch, so no branch below has to close the dialog.
            loadingDialog.dismiss()

            when (response.status) {
                "1" -> {
                    findViewById<ScrollView>(ViewIds.svSysInfo).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.llReLoading).visibility = View.GONE

                    // The field takes whatever the conversion returns; if that is null, no text is
                    // filled even though the content view was just made visible.
                    message = JsonConverter.convertValue(response.jsonResult, ClsMsg::class.java)?.also { msg ->
                        findViewById<TextView>(ViewIds.tvMsgTitle).text = msg.title

                        val dtPublicTime = DateFormatter.format(msg.releaseTime, "yyyy-MM-dd HH:mm:ss")
                        findViewById<TextView>(ViewIds.tvMsgPublicTime).text = dtPublicTime

                        findViewById<TextView>(ViewIds.tvMsgContent).text = msg.content

                        // 处理地址信息
                        if (msg.location.isNotEmpty()) {
                            findViewById<ConstraintLayout>(ViewIds.rlAddressContainer).visibility = View.VISIBLE
                            findViewById<TextView>(ViewIds.tvMsgAddress).text = msg.location
                        } else {
                            findViewById<ConstraintLayout>(ViewIds.rlAddressContainer).visibility = View.GONE
                        }

                        // 处理图片
                        if (msg.pic.isNotEmpty()) {
                            val ctx = context
                            findViewById<ImageView>(ViewIds.ivMsgPic).apply {
                                visibility = View.VISIBLE

                                // screen width minus a 10dp margin on each side, height at 3:5 of the width
                                val params = layoutParams
                                val metrics = DisplayMetrics()
                                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                                    .defaultDisplay.getMetrics(metrics)
                                // 10dp is converted to pixels and rounded, then doubled for both
                                // sides. For example, with widthPixels 1080 and density 3:
                                // 10*3+0.5=30.5 becomes 30, times 2 is 60, so the width is 1020.
                                // The height on the next lines is 1020*3/5=612.
                                val width = metrics.widthPixels - (10 * ctx.resources.displayMetrics.density + 0.5f).toInt() * 2
                                params.width = width
                                params.height = width * 3 / 5
                                layoutParams = params

                                // The image URL is the media_host string plus a query naming the
                                // picture; defaultimg shows until it loads.
                                Glide.with(ctx)
                                    .load(getString(R.string.media_host) + "GetImage.aspx?type=TrafficInfoLogo&name=" + msg.pic)
                                    .placeholder(R.drawable.defaultimg)
                                    .into(this)
                            }
                        } else {
                            findViewById<ImageView>(ViewIds.ivMsgPic).visibility = View.GONE
                        }
                    }
                }

                "2", "309" -> {
                    // 处理登录状态无效
                    context?.let { ctx ->
                        OrderSocket.instance.disconnect(true)
                        // Statuses 2 and 309: after the socket disconnects, the stored user
                        // preferences are cleared, then a dialog offers LoginRedirectAction.
                        ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                        AlertHelper.showConfirmDialog(
                            ctx, ctx.getString(R.string.logout),
                            ctx.getString(R.string.token_invalid),
                            false, "", LoginRedirectAction(ctx), "", null
                        )
                    }
                }

                "311", "312" -> {
                    // 处理账户锁定
                    context?.let { ctx ->
                        OrderSocket.instance.disconnect(true)
                        // Statuses 311 and 312 take the same logout path, but the dialog shows the
                        // account-lock message.
                        ctx.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                        AlertHelper.showConfirmDialog(
                            ctx, ctx.getString(R.string.logout),
                            ctx.getString(R.string.account_lock),
                            false, "", LoginRedirectAction(ctx), "", null
                        )
                    }
                }

                else -> {
                    // Any other status hides the content and shows the reload panel, so a tap can
                    // retry.
                    findViewById<ScrollView>(ViewIds.svSysInfo).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.llReLoading).visibility = View.VISIBLE

                    // 错误处理
                    var default = response.errorMsg
                    // Only status 8888 shows the server's errorMsg. Otherwise errorCode picks the
                    // text: "3" gives the system-information error, "4" the traffic-information
                    // error, and any other code the generic error.
                    if (response.status != "8888") {
                        default = when(response.errorCode) {
                            "3" -> getString(R.string.error_sys_information)
                            "4" -> getString(R.string.error_traffic_information)
                            else -> getString(R.string.get_data_error)
                        }
                    }

                    // 显示确认对话框
                    context?.let { ctx ->
                        AlertHelper.showConfirmDialog(
                            ctx, "",
                            default,
                            false, "", null, "", null
                        )
                    }
                }
            }
        }
    }
}
