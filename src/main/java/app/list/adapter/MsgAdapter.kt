/*
 * Lists ClsMsg entries with release time and title, and reports row taps through
 * OnViewClickListener, using the position stored in itemView.tag on each bind.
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
import com.symetro.passenger.entity.ClsMsg
import app.util.clickWithTrigger

/**
 * getItemCount and onBindViewHolder read messages on each call, so a list assigned here is used
 * from the next layout pass on.
 */
class MsgAdapter(var context: Context, var messages: ArrayList<ClsMsg>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: OnViewClickListener? = null

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msgHolder = holder as MsgHolder
        msgHolder.itemView.tag = position

        val message = messages[position]
        // Unlike the other lists, this time keeps seconds ("yyyy-MM-dd HH:mm:ss").
        msgHolder.timeText.text = DateFormatter.format(message.releaseTime, "yyyy-MM-dd HH:mm:ss")
        msgHolder.titleText.text = message.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.item_sys_msg, parent, false)
        val holder = MsgHolder(layoutView)
        // The listener is checked only when a holder is created. Holders made while it is null
        // never get a click handler, so it must be set before the first rows are laid out.
        if(listener != null) {
            layoutView.clickWithTrigger(1000L) { listener?.onViewClicked(it, it.tag as Int)}
        }
        return holder
    }

    inner class MsgHolder(view: View): RecyclerView.ViewHolder(view) {
        val timeText: TextView = view.findViewById(R.id.tvTime)
        val titleText: TextView = view.findViewById(R.id.tvTitle)
    }
}
