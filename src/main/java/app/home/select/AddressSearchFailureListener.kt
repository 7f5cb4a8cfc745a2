/*
 * On a failed address search, empties the activity's result list and refreshes its adapter so old
 * rows vanish, then hides the search panel and shows the no-data view; the exception is ignored.
 */
package app.home.select

import android.view.View
import android.widget.LinearLayout
import com.symetro.passenger.R
import com.symetro.passenger.ui.home.SelectAddressActivity
import com.google.android.gms.tasks.OnFailureListener

class AddressSearchFailureListener(private val activity: SelectAddressActivity) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        activity.dataList.clear()
        activity.adapter.notifyDataSetChanged()
        activity.findViewById<LinearLayout>(R.id.llSearch).visibility = View.GONE
        activity.showNoDataView()
    }
}
