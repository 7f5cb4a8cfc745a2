/*
 * Shows a read-only popup describing a single order. The init block copies the order's fields into
 * the views once, so later changes to the order are not reflected. Optional sections such as the
 * midpoint, tunnel, other requests, remark and payment method are hidden with GONE when empty.
 * After binding, the window is sized and configured, and the close button dismisses it.
 */
package app.popup

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder

class OrderInfoPopup(private val context: Context, private val order: ClsOrder) : PopupWindow(context) {
    /** 内容视图 */
    private val view = LayoutInflater.from(context).inflate(R.layout.pop_window_all_order_info, null)
    private val startPointText = view.findViewById<TextView>(R.id.tvStartPoint)
    private val endPointText = view.findViewById<TextView>(R.id.tvEndPoint)
    private val middlePointText = view.findViewById<TextView>(R.id.tvMiddlePoint)
    private val orderNumText = view.findViewById<TextView>(R.id.tvOrderNum)
    private val carColorText = view.findViewById<TextView>(R.id.tvCarColor)
    private val carTypeText = view.findViewById<TextView>(R.id.tvCarType)
    private val tunnelText = view.findViewById<TextView>(R.id.tvTunnel)
    private val priceText = view.findViewById<TextView>(R.id.tvCarPrice)
    private val paymentText = view.findViewById<TextView>(R.id.tvPayment)
    private val takeRangeText = view.findViewById<TextView>(R.id.tvTakeRange)
    private val otherRequestText = view.findViewById<TextView>(R.id.tvOtherRequest)
    private val remarkText = view.findViewById<TextView>(R.id.tvRemark)
    private val closeButton = view.findViewById<ImageView>(R.id.ivClose)
    private val middlePointLayout = view.findViewById<LinearLayout>(R.id.llMiddlePoint)
    private val otherRequestLayout = view.findViewById<LinearLayout>(R.id.llOtherRequest)
    private val remarkLayout = view.findViewById<LinearLayout>(R.id.llRemark)
    /** 宽高 */
    private var windowWidth = 0
    private var windowHeight = 0

    override fun dismiss() {
        super.dismiss()
    }

    init {
        // 绑定数据
        startPointText.text = order.startPoint!!.issuerLocation
        endPointText.text = order.endPoint!!.issuerLocation
        orderNumText.text = order.tradeNO
        // Values other than 1, 2 and 3 fall back to the same string as 1.
        carColorText.text = when (order.taxiType) {
            1 -> context.getString(R.string.r_car)
            2 -> context.getString(R.string.g_car)
            3 -> context.getString(R.string.b_car)
            else -> context.getString(R.string.r_car)
        }
        carTypeText.text = order.getCarTypesString(context)
        // 绑定价格数据
        var priceString = order.getPriceTypeString(context)
        // A positive surcharge is appended after two spaces; zero or negative surcharges leave
        // only the price type text.
        if (order.surcharges>0) {
            priceString += "  " + context.getString(R.string.format_charge, order.surcharges)
        }
        priceText.text = priceString
        // 显示接乘范围
        if (order.orderRange==99900000) {
            takeRangeText.text = context.getString(R.string.all_range)
        } else {
            takeRangeText.text = context.getString(R.string.range_km, (order.orderRange/1000))
        }

        // 付款方式
        if (order.remarkPayMethod.isNotEmpty()) {
            paymentText.text = order.remarkPayMethod
            paymentText.visibility = View.VISIBLE
        } else {
            paymentText.visibility = View.GONE
        }

        // 中途点
        val midPoint = order.midPoint
        // The midpoint row shows only when the midpoint exists and has a non-empty location; a
        // null midpoint and an empty location are both hidden.
        if (midPoint != null && midPoint.issuerLocation.isNotEmpty()) {
            middlePointText.text = midPoint.issuerLocation
            middlePointLayout.visibility = View.VISIBLE
        } else {
            middlePointLayout.visibility = View.GONE
        }

        // 经过隧道
        if (order.tunnel != 0) {
            tunnelText.text = order.getTunnelTypeString(context)
            tunnelText.visibility = View.VISIBLE
        } else {
            tunnelText.visibility = View.GONE
        }

        // 其他要求
        if (order.remarkTag.isNotEmpty()) {
            otherRequestText.text = order.remarkTag
            otherRequestLayout.visibility = View.VISIBLE
        } else {
            otherRequestLayout.visibility = View.GONE
        }

        // 乘客备注
        if (order.remark.isNotEmpty()) {
            remarkText.text = order.remark
            remarkLayout.visibility = View.VISIBLE
        } else {
            remarkLayout.visibility = View.GONE
        }

        // 设置窗口参数
        contentView = view
        if (windowWidth == 0 || windowHeight == 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            this.height = windowHeight
            this.width = windowWidth
        }
        // measure(0, 0) uses UNSPECIFIED specs, so measuredHeight is the content's natural height
        // after all the visibility changes above.
        if (windowWidth == 0 || windowHeight == 0) {
            contentView.measure(0, 0)
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            windowWidth = dm.widthPixels
            windowHeight = contentView.measuredHeight
        }
        isFocusable = true // 设置PopupWindow可获得焦点
        isTouchable = true // 设置PopupWindow可触摸
        isOutsideTouchable = false // 设置非PopupWindow区域不可触摸
        // Outside touches are disabled and no background is set, so the close button is the way
        // this popup dismisses itself.
        setBackgroundDrawable(null)
        contentView.isFocusable = true
        contentView.isFocusableInTouchMode = true
        animationStyle = R.style.PopupAnimation
        closeButton.setOnClickListener(OrderInfoCloseListener(this))
    }
}
