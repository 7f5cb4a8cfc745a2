/*
 * Fits the map camera on the confirm screen to the activity's boundsBuilder, with bottom padding
 * equal to the order info panel's height plus 20 px so that the bounds stay clear of the panel.
 */
package app.order.confirm

import android.widget.RelativeLayout
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.symetro.passenger.R.id as ViewIds

class MapFitRunnable(private val activity: OrderConfirmActivity) : Runnable {
    override fun run() {
        val rlConfirmOrdeInfo = activity.findViewById<RelativeLayout>(ViewIds.rlConfirmOrdeInfo)
        // The height is read when run executes. Before layout it is 0, which leaves only the 20 px
        // of padding.
        var heightDiff = rlConfirmOrdeInfo.height

        if (activity.googleMap != null) {
            activity.googleMap!!.setPadding(
                    activity.getPixelOffset(),
                    activity.getPixelOffset(),
                    activity.getPixelOffset(),
                    heightDiff + 20)
        }

        // The 25 dp edge margin is converted to pixels with rounding. At density 2.0, 25 × 2 + 0.5
        // = 50.5, which truncates to 50 px.
        activity.googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                        activity.boundsBuilder?.build(), (25 * activity.context!!.resources.displayMetrics.density + 0.5f).toInt()))
    }
}
