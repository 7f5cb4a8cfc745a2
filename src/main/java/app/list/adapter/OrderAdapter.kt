/*
 * Binds ClsOrder rows: a time and type label chosen by orderType, the start, optional middle and
 * end points, plate and taxi icon, and comment and resend actions that depend on orderStatus. It
 * also sets a status label. Each view's visibility and text is set in both branches of its
 * condition, so a recycled holder never keeps state from the order it showed before. The position
 * goes into itemView.tag on bind. The three click handlers set in onCreateViewHolder read it back,
 * so taps report the row shown at that moment.
 */
package app.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listener.OnOrderItemClickListener
import app.util.DateFormatter
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsOrder
import app.util.clickWithTrigger

/**
 * Clicks reach listener as onItemClicked(position, 0) for the row, onCommentClicked(position) for
 * comment and onItemClicked(position, 1) for resend.
 */
class OrderAdapter(private val context: Context, private val orders: ArrayList<ClsOrder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read at click time; while it is null, all taps are dropped.
     */
    var listener: OnOrderItemClickListener? = null

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val orderHolder = holder as OrderHolder
        orderHolder.itemView.tag = position
        val order = orders[position]

        var typeStr: String
        // Only orderType 1 uses sendOrderTime and the "call now" label. Any other type, such as 2,
        // shows reserveTime and the appointment label.
        if(order.orderType == 1) {
            orderHolder.orderTimeText.text = DateFormatter.format(order.sendOrderTime, "yyyy-MM-dd HH:mm")
            typeStr = context.getString(R.string.call_car_now)
        } else {
            orderHolder.orderTimeText.text = DateFormatter.format(order.reserveTime, "yyyy-MM-dd HH:mm")
            typeStr = context.getString(R.string.call_car_appointment)
        }
        orderHolder.typeText.text = typeStr
        // A null start or end point makes the TextView text null, which shows as empty.
        orderHolder.startPointText.text = order.startPoint?.issuerLocation
        orderHolder.endPointText.text = order.endPoint?.issuerLocation

        // The middle row appears only when midPoint exists and its location is not empty. A
        // midPoint with "" is hidden just like a missing one.
        if(order.midPoint != null && order.midPoint!!.issuerLocation.isNotEmpty()) {
            orderHolder.middlePointContainer.visibility = View.VISIBLE
            orderHolder.middlePointText.text = order.midPoint?.issuerLocation
        } else {
            orderHolder.middlePointContainer.visibility = View.GONE
        }

        // Plate and icon appear together only once a plate is present. taxiType 1 gives the red
        // icon, 2 gives green, and any other value gives blue.
        if(order.driverPlateNO.isNotEmpty()) {
            orderHolder.plateText.visibility = View.VISIBLE
            orderHolder.taxiTypeIcon.visibility = View.VISIBLE
            orderHolder.plateText.text = order.driverPlateNO
            when(order.taxiType) {
                1 -> orderHolder.taxiTypeIcon.setImageResource(R.drawable.icon_book_red)
                2 -> orderHolder.taxiTypeIcon.setImageResource(R.drawable.icon_book_green)
                else -> orderHolder.taxiTypeIcon.setImageResource(R.drawable.icon_book_blue)
            }
        } else {
            orderHolder.plateText.visibility = View.GONE
            orderHolder.taxiTypeIcon.visibility = View.GONE
        }

        // The comment action appears only for completed orders (status 4) that are not yet
        // commented. Example: status 4 with isComment true shows nothing.
        if(order.orderStatus == 4 && !order.isComment) {
            orderHolder.commentText.visibility = View.VISIBLE
        } else {
            orderHolder.commentText.visibility = View.GONE
        }
        // Statuses 4 and 5 show the resend action. Example: status 5 with cancelType 4 reads
        // "resend". Status 5 with any other cancelType, or status 4, reads "send again".
        if(order.orderStatus == 4 || order.orderStatus == 5) {
            orderHolder.reSendText.visibility = View.VISIBLE
            if(order.orderStatus == 5) {
                orderHolder.reSendText.text = if(order.cancelType == 4) context.resources.getString(R.string.resend) else context.resources.getString(R.string.send_again)
            } else {
                orderHolder.reSendText.text = context.resources.getString(R.string.send_again)
            }
        } else {
            orderHolder.reSendText.visibility = View.GONE
        }

        // Status 0 shows no status text; typeStr is reused here after typeText has been set.
        if(order.orderStatus != 0) {
            // Status 2 depends on orderType: type 2 reads "received order" and other types read
            // "started". Status 21 also reads "started". Any status not listed, such as 5, reads
            // as cancelled.
            typeStr = when(order.orderStatus) {
                1 -> context.resources.getString(R.string.missed_char) // 未接单
                2 -> when(order.orderType) {
                    2 -> context.resources.getString(R.string.received_order_char)
                    else -> context.resources.getString(R.string.started_char)
                }
                3 -> context.resources.getString(R.string.picked_up_char)
                4 -> context.resources.getString(R.string.completed_char)
                21 -> context.resources.getString(R.string.started_char)
                else -> context.resources.getString(R.string.been_cancel_char)
            }
            orderHolder.statusText.text = typeStr
        } else {
            // Cleared so a recycled row does not keep the previous order's status.
            orderHolder.statusText.text = ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
        val holder = OrderHolder(layoutView)
        // layoutView.tag is read inside each handler, not captured at creation, so the position
        // stays current after rebinding.
        layoutView.clickWithTrigger(1000L) { listener?.onItemClicked(layoutView.tag as Int, 0) }
        holder.commentText.clickWithTrigger(1000L) { listener?.onCommentClicked(layoutView.tag as Int) }
        holder.reSendText.clickWithTrigger(1000L) { listener?.onItemClicked(layoutView.tag as Int, 1) }

        return holder
    }

    /**
     * Looks up every view once per holder so that binding does no findViewById calls.
     */
    inner class OrderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val typeText: TextView = view.findViewById(R.id.tvOrderType)
        val statusText: TextView = view.findViewById(R.id.tvOrderStatus)
        val orderTimeText: TextView = view.findViewById(R.id.tvOrderTime)

        val startPointText: TextView = view.findViewById(R.id.tvStartPoint)      // 起点
        val middlePointText: TextView = view.findViewById(R.id.tvMiddlePoint)    // 中转点
        val middlePointContainer: LinearLayout = view.findViewById(R.id.llMiddlePointContainer)     // 中转点容器
        val endPointText: TextView = view.findViewById(R.id.tvEndPoint)          // 终点


        val plateText: TextView = view.findViewById(R.id.tvPlate)               // 显示车牌
        val taxiTypeIcon: ImageView = view.findViewById(R.id.ivTaxiType)        // 车牌图标

        val commentText: TextView = view.findViewById(R.id.tvComment)
        val reSendText: TextView = view.findViewById(R.id.tvReSend)
    }
}
