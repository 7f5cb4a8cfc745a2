/*
 * Shows a list of ClsAddress rows in a RecyclerView and passes taps on to an optional listener.
 * onBindViewHolder stores each row's position in itemView.tag. The click handlers, attached once
 * in onCreateViewHolder, read that tag when tapped, so a recycled holder always reports the row it
 * currently shows. The detail line is hidden when the address has no detail text, and the delete
 * icon is hidden when it has no update time.
 */
package app.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listener.OnItemActionListener
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import app.util.clickWithTrigger

/**
 * Row actions reach listener as onItemAction(position, code): 0 for the row, 1 for the location
 * icon, 2 for delete.
 */
class AddressAdapter(private val context: Context, private val addresses: ArrayList<ClsAddress>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read at tap time, so it may be set after holders exist; while it is null, taps do nothing.
     */
    var listener: OnItemActionListener? = null

    override fun getItemCount(): Int {
        return addresses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val addressHolder = holder as AddressHolder
        // The click handlers cast this tag to Int, so it must be set on every bind before the row
        // can be tapped.
        addressHolder.itemView.tag = position

        val address = addresses[position]
        addressHolder.addressText.text = address.showLocation()
        addressHolder.detailText.visibility = if (address.locationDtl.isEmpty()) View.GONE else View.VISIBLE
        addressHolder.detailText.text = address.locationDtl
        // Example: an address whose updateDateTime is "" gets no delete icon, so code 2 cannot be
        // sent for that row.
        addressHolder.deleteIcon.visibility = if (address.updateDateTime.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.item_address, parent, false)
        layoutView.setOnClickListener { listener?.onItemAction(it.tag as Int, 0) }
        val holder = AddressHolder(layoutView)
        holder.deleteIcon.setOnClickListener { listener?.onItemAction(layoutView.tag as Int, 2) }
        // Only the location icon goes through clickWithTrigger with 1000L; the row and delete
        // handlers are plain click listeners.
        holder.locationIcon.clickWithTrigger(1000L) { listener?.onItemAction(layoutView.tag as Int, 1) }

        return holder
    }

    inner class AddressHolder(view: View) : RecyclerView.ViewHolder(view) {
        val locationIcon: ImageView = view.findViewById(R.id.ivLocation)
        val addressText: TextView = view.findViewById(R.id.tvAddress)
        val detailText: TextView = view.findViewById(R.id.tvAddressDetail)
        val deleteIcon: ImageView = view.findViewById(R.id.iv_delete)
    }
}
