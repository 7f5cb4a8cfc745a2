/*
 * Shows the passenger's orders as a paged list with pull-to-refresh, and keeps its rows in step
 * with local broadcasts. onCreate hands recordList to the adapter, attaches refresh and load-more
 * listener classes that get the activity itself, registers two receivers and starts the first
 * refresh. Loading runs through orderListCoroutine, and updateListState (public as
 * refreshListState) then closes both spinners and sets whether more pages can load. A row click
 * opens WaitDriverActivity for result 120 or opens EndTripActivity, and reorder and appraisal go
 * through a confirm dialog or popup before their coroutines run.
 */
package com.symetro.passenger.ui.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.symetro.passenger.R.id as ViewIds
import app.list.adapter.OrderAdapter
import app.db.SysSettingDao
import app.listener.OnEvaluateCallback
import app.listener.OnOrderItemClickListener
import app.popup.AppraisePopup
import app.popup.CustomDialog
import app.popup.ItemSpacingDecoration
import app.ui.base.BaseActivity
import app.order.confirm.appraiseCoroutine
import app.order.confirm.OrderListCloseListener
import app.order.confirm.orderListCoroutine
import app.order.confirm.OrderListLoadMoreListener
import app.order.confirm.OrderListRefreshListener
import app.order.confirm.resendOrderCoroutine2
import app.util.AlertHelper
import app.util.NetworkHelper
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OrderListActivity : BaseActivity(){
    /**
     * The adapter gets this same list instance, so code changes rows here and then calls
     * notifyDataSetChanged. Click and appraisal callbacks index it by adapter position.
     */
    internal val recordList = ArrayList<ClsOrder>()
    // 每页条数
    internal var pageSize = 20
    // 页码
    internal var pageNumber = 1
    /**
     * Compared with recordList.size in updateListState. With 20 rows loaded of 45, load-more stays
     * on; with 45 of 45 it is turned off.
     */
    internal var totalCount = 0
    // 当前操作行
    private var selectedTradeNO: String? = null
    /**
     * Set by onCommentClicked. While it is -1, appraisal submissions are ignored.
     */
    internal var appraiseIndex = -1
    // 加载的订单状态
    internal var statusFilter = "1,2,21,3,4,5"
    /**
     * Lazy, so the popup is built at the first comment click. By then the object is fully
     * constructed, so appraiseListener, which is declared further down, is already set.
     */
    internal val appraiseWindow: AppraisePopup by lazy { AppraisePopup(context, appraiseListener) }
    /**
     * Assigned in onCreate before either receiver is registered, because both receivers call it.
     */
    internal lateinit var adapter: OrderAdapter

    /**
     * Registered for both the refreshorder and cancelorder actions. A non-zero status updates one
     * row in place, and a zero status reloads the whole list.
     */
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?){
            // Missing extras become an empty number and status 0.
            val orderNo: String = intent?.getStringExtra("para_order") ?: ""
            val orderRepeatNo: String = intent?.getStringExtra("para_order_id_new") ?: ""
            val orderStatus: Int = intent?.getIntExtra("para_order_status", 0) ?: 0
            // A broadcast without an order number is ignored completely.
            if (orderNo.isNotEmpty()){
                if (orderStatus != 0){
                    for (order in recordList){
                        if (order.tradeNO == orderNo){
                            // The row takes the new number, so later broadcasts and the result
                            // handler find it by that number.
                            if (orderRepeatNo.isNotEmpty()){
                                order.tradeNO = orderRepeatNo
                            }
                            order.orderStatus = orderStatus
                            // Only the first row with that number is updated.
                            break
                        }
                    }
                    // Runs even when no row matched.
                    adapter.notifyDataSetChanged()
                }else{
                    // 刷新订单列表
                    val refreshLayout: SmartRefreshLayout = findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
                    // While a refresh is running, the broadcast is dropped instead of restarting
                    // it.
                    if (refreshLayout.state != RefreshState.Refreshing){
                        if (recordList.isNotEmpty()){
                            // Jumps to the first row before the refresh starts. With no rows,
                            // there is nothing to scroll.
                            findViewById<RecyclerView>(ViewIds.rvOrder).scrollToPosition(0)
                        }
                        findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).autoRefresh()
                    }
                }
            }
        }
    }

    // 更改行程订单状态
    private val orderStatusReceiver = object : BroadcastReceiver(){
        // Handles the change_order_status action.
        override fun onReceive(context: Context, intent: Intent?){
            val detailOrder: String = intent?.getStringExtra("para_order_detail") ?: ""
            val operateType: Int = intent?.getIntExtra("para_operate_type", 0) ?: 0
            // Operation 0 does nothing.
            if (operateType != 0){
                // 刷新订单列表
                if (operateType == 7){
                    val refreshLayout: SmartRefreshLayout = findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
                    if (refreshLayout.state != RefreshState.Refreshing){
                        if (recordList.isNotEmpty()){
                            findViewById<RecyclerView>(ViewIds.rvOrder).scrollToPosition(0)
                        }
                        findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).autoRefresh()
                    }
                }else{
                    for (order in recordList){
                        if (order.tradeNO == detailOrder){
                            // Operation 6 only marks the row as commented. Any other value is
                            // stored as the row's status, so operation 3 sets orderStatus to 3.
                            if (operateType == 6){
                                order.isComment = true
                            }else{
                                order.orderStatus = operateType
                            }
                            break
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Request 120 is the WaitDriverActivity launch in itemListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK){
            if (requestCode == 120){
                // Null only when no result Intent came back. A missing extra reads as 0 and is
                // ignored.
                val para_order_operation: Int? = data?.getIntExtra("para_order_operation", 0)
                if (para_order_operation != null){
                    if (para_order_operation == 1){
                        if (selectedTradeNO != null){
                            // An operation result of 1 sets the opened order's row locally to
                            // status 5, without a reload. The row is found by its trade number, as
                            // a reload meanwhile may have moved or dropped it.
                            recordList.find { it.tradeNO == selectedTradeNO }?.orderStatus = 5
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    // region - 页面 -
    // Create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)

        // 设置页签标题
        val tvTitle = findViewById<TextView>(ViewIds.tvTitle)
        tvTitle.setText(getString(R.string.navi_order))

        // Must come before the receivers are registered and before the first refresh, since both
        // use adapter.
        adapter = OrderAdapter(context, recordList)

        // Rv
        val rvOrder = findViewById<RecyclerView>(ViewIds.rvOrder)
        rvOrder.setLayoutManager(LinearLayoutManager(rvOrder.context))
        rvOrder.setAdapter(adapter)
        rvOrder.addItemDecoration(ItemSpacingDecoration(rvOrder.context))
        // An incoming para_order_status replaces the status filter and raises the page size to
        // 100. A null string falls back to the default filter.
        if (intent != null && intent.hasExtra("para_order_status")){
            pageSize = 100
            statusFilter = intent.getStringExtra("para_order_status") ?: "1,2,21,3,4,5"
        }
        findViewById<ImageView>(ViewIds.ivLeftBack).setOnClickListener(OrderListCloseListener(this))
        adapter.listener = itemListener

        // Refresh
        val refreshLayout = findViewById<SmartRefreshLayout>(ViewIds.refreshLayout)
        refreshLayout.setOnRefreshListener(OrderListRefreshListener(this))
        refreshLayout.setOnLoadMoreListener(OrderListLoadMoreListener(this))
        // Shows the refresh header and fires the refresh listener set above, which loads the first
        // page.
        refreshLayout.autoRefresh()

        // Both receivers are removed in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(orderStatusReceiver, IntentFilter("com.symetro.passenger.change_order_status"))
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, IntentFilter("com.symetro.passenger.refreshorder").apply { addAction("com.symetro.passenger.cancelorder") })
    }

    // Destroy
    override fun onDestroy(){
        super.onDestroy()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(orderStatusReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver)
    }

    // region - 滚动加载 -
    fun loadOrders(){
        // 检测是否联网
        if (!NetworkHelper.isNetworkAvailable(context, false)){
            // Offline, no request is made, and the spinners still close so the list does not stay
            // in a loading state.
            Toast.makeText(KTApplication.getInstance(), R.string.please_check_network, Toast.LENGTH_SHORT).show()
            updateListState ()
            return
        }
        // The coroutine gets the activity so it can work with its paging fields and list.
        launch { orderListCoroutine(this@OrderListActivity) }
    }

    fun refreshListState(){
        updateListState ()
    }

    /**
     * Ends both the refresh and load-more animations whichever of them started the load, so it
     * must run after every load, including failed ones.
     */
    private fun updateListState (){
        // 更新刷新和加载更多状态
        findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).apply {
            finishRefresh(true)
            finishLoadMore(true)
            if (recordList.size < totalCount){
                setEnableLoadMore(true)
            }else{
                setEnableLoadMore(false)
            }
        }

        // 展示内容/空样式
        if (recordList.size <= 0){
            findViewById<LinearLayout>(ViewIds.llEmptyData).setVisibility(View.VISIBLE)
            findViewById<RecyclerView>(ViewIds.rvOrder).setVisibility(View.GONE)
        }else{
            findViewById<LinearLayout>(ViewIds.llEmptyData).setVisibility(View.GONE)
            findViewById<RecyclerView>(ViewIds.rvOrder).setVisibility(View.VISIBLE)
        }
        adapter.notifyDataSetChanged()
    }
    // endregion

    // region - 评价 -
    private fun showAppraiseWindow() {
        // 重置状态
        appraiseWindow.apply {
            // Clears the rating, text and counter left from the last use, because the lazy popup
            // is reused.
            ratingBar.rating = 0f
            appraiseTip.text = context.getString(R.string.star0_appraise)
            evaluateInput.setText("")
            numberText.text = context.getString(R.string.appraise_size)
            contentText.visibility = View.GONE
            evaluateInput.setVisibility(View.VISIBLE)
        }
        val bgView = findViewById<View>(ViewIds.bg_view)
        // Fades in the dimmed background behind the popup. hideAppraiseWindow fades it out.
        bgView.setVisibility(View.VISIBLE)
        bgView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_bg_alpha_in))
        appraiseWindow.showAtLocation(findViewById<RelativeLayout>(ViewIds.rlContainer), Gravity.BOTTOM, 0, 0)
    }

    private fun hideAppraiseWindow() {
        val bgView = findViewById<View>(ViewIds.bg_view)
        bgView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_bg_alpha_out))
        bgView.setVisibility(View.GONE)
    }

    /**
     * operationType is 1 when the reserve time is past the limit and 0 otherwise. Offline, nothing
     * is sent.
     */
    private fun submitOrderOperation(orderDetail: ClsOrder, operationType: Int) {
        if(NetworkHelper.isNetworkAvailable(context, true)){
            launch { resendOrderCoroutine2(orderDetail, operationType) }
        }
    }
    // endregion

    // region - 配置 -
    private val itemListener = object : OnOrderItemClickListener{
        // action 1 is the reorder action on the row. Any other value opens the row's screen.
        override fun onItemClicked(position: Int, action: Int){
            when(action){
                1->{
                    val orderDetail = recordList[position]
                    val settingDao = SysSettingDao(context)
                    val bookTimeSetting = settingDao.queryById("BookMinTime")
                    // 起始预约提前10分钟
                    val preMinPara: Int = bookTimeSetting?.settingValue?.toInt() ?: 10
                    // 是否已过开始可预约时间
                    var isOutLimit = false
                    // 如果是预约，检测设置的开始可预约时间
                    if(orderDetail.orderType != 1){
                        // Only non-type-1 orders are checked. If reserveTime cannot be parsed, the
                        // catch leaves isOutLimit false and the plain reorder prompt is shown.
                        try{
                            val preTime = Calendar.getInstance()
                            preTime.add(Calendar.MINUTE, preMinPara)
                            val bookTime = Calendar.getInstance()
                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            val formatDatetime = format.parse(orderDetail.reserveTime ?: "")
                            if(formatDatetime != null){
                                bookTime.time = formatDatetime
                                // 小于 - 已超过预约时间
                                if((bookTime.timeInMillis) < (preTime.timeInMillis)){
                                    isOutLimit = true
                                }
                            }
                        }catch(ex: Exception){

                        }
                    }
                    // 超过时间内重新预约
                    if(isOutLimit){
                        // The prompt shows the minute count from the setting.
                        var message: String = java.lang.String.format(getString(R.string.if_reorder1), preMinPara)
                        AlertHelper.showConfirmDialog(
                            context, "", message,
                            true,
                            confirmText = getString(R.string.yes),
                            confirmListener = object : CustomDialog.ConfirmListener{
                                override fun onConfirm(){
                                    submitOrderOperation(orderDetail, 1)
                                }
                            },
                            cancelText = getString(R.string.no),
                            null
                        )
                    }else{
                        // Cancel type 4 picks a different question text. The submitted operation
                        // is 0 either way.
                        val message = if(orderDetail.cancelType == 4){
                            getString(R.string.if_reorder)
                        }else{
                            getString(R.string.if_reorder2)
                        }
                        // 弹出风格框确定重新预约
                        AlertHelper.showConfirmDialog(
                            context, "", message,
                            true,
                            confirmText = getString(R.string.yes),
                            confirmListener = object : CustomDialog.ConfirmListener{
                                override fun onConfirm(){
                                    submitOrderOperation(orderDetail, 0)
                                }
                            },
                            cancelText = getString(R.string.no),
                            null
                        )
                    }
                }
                else->{
                    val orderDetail = recordList[position]
                    val orderStatus = orderDetail.orderStatus
                    // Statuses 1, 2, 3 and 21 open the waiting screen for a result, and 4 and 5
                    // open the trip-end screen. Other statuses do nothing.
                    if(orderStatus == 1 || orderStatus == 2 || orderStatus == 3 || orderStatus == 21){
                        // Saved so onActivityResult can find this row again by its number.
                        selectedTradeNO = orderDetail.tradeNO
                        val mIntent = Intent(context, WaitDriverActivity::class.java)
                        mIntent.putExtra("para_order_detail", orderDetail.tradeNO)
                        startActivityForResult(mIntent, 120)
                    }else if(orderStatus == 4 || orderStatus == 5){
                        // 行程订单
                        selectedTradeNO = orderDetail.tradeNO
                        // 启动订单详情
                        val mIntent = Intent(context, EndTripActivity::class.java)
                        mIntent.putExtra("para_order_detail", orderDetail.tradeNO)
                        startActivity(mIntent)
                    }
                }
            }
        }

        override fun onCommentClicked(index: Int){
            // 未评价弹出评价框
            appraiseIndex = index
            showAppraiseWindow()
        }
    }

    // 评价内容
    private val appraiseListener = object : OnEvaluateCallback{
        override fun onEvaluate(star: Int, evaluate: String){
            // Until a comment click has happened, submissions are dropped.
            if(appraiseIndex != -1){
                val orderDetail = recordList[appraiseIndex]
                val tradeNo = orderDetail.tradeNO
                if(NetworkHelper.isNetworkAvailable(context, true)){
                    // Only the trade number is passed. The row itself is not changed here.
                    launch { appraiseCoroutine(this@OrderListActivity, star, evaluate, tradeNo) }
                }
            }
        }

        override fun onCancel(){
            // Only the dimmed background is faded out here.
            hideAppraiseWindow()
        }
    }
    // endregion
}
