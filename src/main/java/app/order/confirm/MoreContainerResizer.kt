/*
 * Drives the expand and collapse animation of the more container. On each frame it sets the
 * container's height to the animator's Int value. It then re-pads the map so the bottom padding
 * follows the order-info panel height plus 20 px.
 */
package app.order.confirm

import android.animation.ValueAnimator
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.symetro.passenger.R.id as ViewIds
import com.symetro.passenger.ui.order.OrderConfirmActivity

class MoreContainerResizer(private val activity: OrderConfirmActivity, private val layoutParams: ViewGroup.LayoutParams)
    : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // The cast needs an animator that yields integers.
        val height = valueAnimator.animatedValue as Int
        layoutParams.height = height
        activity.findViewById<LinearLayout>(ViewIds.llMoreContainer).layoutParams = layoutParams
        activity.googleMap?.setPadding(activity.getPixelOffset(), activity.getPixelOffset(), activity.getPixelOffset(), activity.findViewById<RelativeLayout>(ViewIds.rlConfirmOrdeInfo).height + 20)
    }
}
