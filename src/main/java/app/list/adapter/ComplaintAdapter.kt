/*
 * Lists ClsComplaint entries showing comment text, creation time and a status label, and reports
 * row taps to an optional OnViewClickListener. The bound position is kept in itemView.tag. The
 * click handler, set once per holder, reads it back, so recycled holders report their current row.
 */
package app.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listener.OnViewClickListener
import app.util.DateFormatter
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsComplaint
import app.util.clickWithTrigger

class ComplaintAdapter(private val context: Context, private val complaints: ArrayList<ClsComplaint>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: OnViewClickListener? = null

    override fun getItemCount(): Int {
        return complaints.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val complaintHolder = holder as ComplaintHolder
        // The click handler in onCreateViewHolder casts this tag to Int, so it must be set on
        // every bind.
        complaintHolder.itemView.tag = position

        val complaint = complaints[position]
        complaintHolder.contentText.text = complaint.comment
        // Minute precision, for example "2020-01-02 08:05"; seconds are not shown.
        complaintHolder.timeText.text = DateFormatter.format(complaint.createDateTime, "yyyy-MM-dd HH:mm")

        complaintHolder.statusText.text = context.getString(
                when(complaint.status) {
                    0 -> R.string.complaint_status_0_char
                    1 -> R.string.complaint_status_1_char
                    3 -> R.string.complaint_status_3_char
                    else -> R.string.complaint_status_2_char
                }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.item_complaint, parent, false)
        val holder = ComplaintHolder(layoutView)
        // The listener is looked up when the row is tapped, not when the holder is made, and the
        // clicked view's tag gives the position.
        layoutView.clickWithTrigger(1000L) { listener?.onViewClicked(it, it.tag as Int) }

        return holder
    }

    inner class ComplaintHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusText: TextView = view.findViewById(R.id.tvStatus)
        val timeText: TextView = view.findViewById(R.id.tvTime)
        val contentText: TextView = view.findViewById(R.id.tvContent)
    }
}
