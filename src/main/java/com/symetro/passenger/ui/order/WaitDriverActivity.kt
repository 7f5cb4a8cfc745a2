package com.symetro.passenger.ui.order

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import app.db.RemarkDao
import app.popup.OrderInfoPopup
import app.ui.base.BaseActivity
import app.order.confirm.WaitDriverDismissListener
import com.symetro.passenger.R

class WaitDriverActivity : BaseActivity(){
    // region - 布局监听 -
    // 布局监听器
    private class LayoutChangeListener(private val mSorted: Int, private val mObject: Any) : View.OnLayoutChangeListener{
        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            when(mSorted){
                0->{
                    val wdActivity = mObject as WaitDriverActivity
                    val mParent = wdActivity.findViewById<RelativeLayout>(ViewIds.rlWaitDriver1)
                    val mHeight = mParent.height
                    // Panel height plus 20. For example, a 300 px panel gives 320.
                    wdActivity.map?.setPadding(wdActivity.mapPadding, wdActivity.mapPadding, wdActivity.mapPadding,(mHeight + 20))
                }
                1->{
                    val wdActivity = mObject as WaitDriverActivity
                    val mParent = wdActivity.findViewById<RelativeLayout>(ViewIds.rlWaitOrderReceiving)
                    val mHeight = mParent.height
                    wdActivity.map?.setPadding(wdActivity.mapPadding, wdActivity.mapPadding, wdActivity.mapPadding, (mHeight + 20))
                }
            }

        }
    }
    // endregion

    // region - 其他参数 -
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // endregion

    // 按钮点击监听
    private class ButtonClickListener(private val mSorted:Int, private val mObject: Object) : View.OnClickListener{
        override fun onClick(view: View?) {
            when(mSorted){
                0 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    val remarkList = RemarkDao(wdActivity.context).queryByType("ServiceTel")
                    // With no ServiceTel entry, nothing happens.
                    if (remarkList.isNotEmpty()){
                        wdActivity.driverPhone = remarkList[0].dicValue
                        wdActivity.callDriverWithPermission()
                    }
                }
                1 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // With no order loaded, the number is an empty string.
                    wdActivity.driverPhone = wdActivity.order?.driverTel ?: ""
                    wdActivity.callDriverWithPermission()
                }
                2 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // The popup opens only after the order has loaded.
                    if(wdActivity.order != null){
                        val appointPop = OrderInfoPopup(wdActivity.context, wdActivity.order!!)
                        wdActivity.findViewById<View>(ViewIds.bg_view).setVisibility(View.VISIBLE)
                        val animationIn: Animation = AnimationUtils.loadAnimation(wdActivity.context, R.anim.anim_bg_alpha_in)
                        wdActivity.findViewById<View>(ViewIds.bg_view).setAnimation(animationIn)
                        appointPop.showAtLocation(wdActivity.findViewById<RelativeLayout>(ViewIds.rlContainer), Gravity.BOTTOM, 0, 0)
                        appointPop.setOnDismissListener(WaitDriverDismissListener(wdActivity))
                    }
                }
                3 ->{
                    val wdActivity = mObject as WaitDriverActivity
                    // 隐藏重新加载按钮
                    wdActivity.findViewById<TextView>(ViewIds.tvReloading).setVisibility(View.INVISIBLE)
                    wdActivity.findViewById<ProgressBar>(ViewIds.pbLoading).setVisibility(View.VISIBLE)
                    wdActivity.loadOrderDetail()
                }
            }
        }
    }
}
