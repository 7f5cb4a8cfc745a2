/*
 * Turns a successful autocomplete response into rows of the activity's address list, replacing
 * whatever the list held, then shows either the list or the no-data view. An empty query is not
 * treated as a search: the activity reloads its own addresses instead, and the predictions are
 * dropped.
 */
package app.home.select

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.ui.home.SelectAddressActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse

class AddressSearchSuccessListener(
    private val activity: SelectAddressActivity,
    private val query: String
) : OnSuccessListener<FindAutocompletePredictionsResponse> {
    override fun onSuccess(resp: FindAutocompletePredictionsResponse) {
        if (query.isEmpty()) {
            activity.loadAddresses()
        } else {
            activity.dataList.clear()
            activity.findViewById<LinearLayout>(R.id.llSearch).visibility = View.GONE
            for (prediction in resp.autocompletePredictions) {
                val address = ClsAddress()
                address.id = prediction.placeId
                // Passing null as the style returns plain text without highlight spans; the
                // primary text is the short place name and the secondary text is the rest of the
                // description.
                address.location = prediction.getPrimaryText(null).toString()
                address.locationDtl = prediction.getSecondaryText(null).toString()
                var locationName = prediction.getFullText(null).toString()
                // Strips a leading 香港 only when more text follows: a five-character full text
                // starting with it keeps its last three characters, while a text of exactly those
                // two characters stays unchanged.
                if (locationName.length > 2 && locationName.startsWith("香港")) {
                    locationName = locationName.substring(2, locationName.length)
                }
                address.issuerLocation = locationName
                activity.dataList.add(address)
            }
            activity.adapter.notifyDataSetChanged()
            if (activity.dataList.size > 0) {
                activity.findViewById<LinearLayout>(R.id.llNoData).visibility = View.GONE
                activity.findViewById<RecyclerView>(R.id.rvAddress).visibility = View.VISIBLE
            } else {
                activity.showNoDataView()
            }
        }
    }
}
