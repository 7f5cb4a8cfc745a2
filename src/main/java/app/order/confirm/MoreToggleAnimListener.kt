/*
 * Runs when the more-container animation finishes. It first matches the toggle icon and label to
 * moreCollapsed, then, if a bounds builder is set, animates the map camera to fit the built
 * bounds.
 */
package app.order.confirm

import android.animation.Animator
import android.widget.ImageView
import android.widget.TextView
import com.symetro.passenger.R.id as ViewIds
import com.symetro.passenger.R
import com.symetro.passenger.ui.order.OrderConfirmActivity
import com.google.android.gms.maps.CameraUpdateFactory

class MoreToggleAnimListener(private val activity: OrderConfirmActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    /**
     * The icon and label follow moreCollapsed: collapsed shows the down icon and more_request,
     * expanded the up icon and more_request1.
     */
    override fun onAnimationEnd(animation: Animator?) {
        if (activity.moreCollapsed) {
            activity.findViewById<ImageView>(ViewIds.ivMoreIcon).setImageResource(R.drawable.call_icon_more_down)
            activity.findViewById<TextView>(ViewIds.tvMore).text = activity.getString(R.string.more_request)
        } else {
            activity.findViewById<ImageView>(ViewIds.ivMoreIcon).setImageResource(R.drawable.call_icon_more_up)
            activity.findViewById<TextView>(ViewIds.tvMore).text = activity.getString(R.string.more_request1)
        }
        try {
            // This return leaves onAnimationEnd, so without a bounds builder the camera stays
            // where it is.
            if (activity.boundsBuilder == null) return
            activity.googleMap?.run {
                // Converts 25 dp to pixels, rounded to the nearest pixel; at density 2.0 this is
                // 50.5, which truncates to 50.
                val padding = (25 * activity.resources.displayMetrics.density + 0.5f).toInt()
                animateCamera(CameraUpdateFactory.newLatLngBounds(activity.boundsBuilder?.build(), padding))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
