/*
 * Moves the map camera on the confirm screen to show every point in boundsBuilder. It first pads
 * the map's bottom by the order info panel's measured height plus 20 px, so the panel does not
 * cover those points.
 */
package app.order.confirm

import android.widget.RelativeLayout
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.symetro.passenger.R.id as ViewIds

class MapFitTask(private val activity: OrderConfirmActivity) : Runnable {

    override fun run() {
        val rlConfirmOrdeInfo = activity.findViewById<RelativeLayout>(ViewIds.rlConfirmOrdeInfo)
        // The height is measured at run time, so the task should run after the panel has been laid
        // out. Otherwise the value is 0.
        val height = rlConfirmOrdeInfo.height

        if (activity.googleMap != null) {
            activity.googleMap!!.setPadding(
                    activity.getPixelOffset(),
                    activity.getPixelOffset(),
                    activity.getPixelOffset(),
                    height + 20)
        }

        // 25 dp becomes pixels as 25 × density + 0.5, truncated. At density 3.0 that gives 75 px.
        activity.googleMap?.animateCamera(CameraUpdateFactory
                .newLatLngBounds(
                        activity.boundsBuilder?.build(), (25 * activity.context!!.resources.displayMetrics.density + 0.5f).toInt()))
    }
}
