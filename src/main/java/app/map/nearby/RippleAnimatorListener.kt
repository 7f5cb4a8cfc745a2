/*
 * Chains a ripple onto another animation. When that animation ends, the ripple view gets a new
 * ValueAnimator running from 0 to its maxValue over rippleDuration, driven by
 * RippleUpdateListener. When it is cancelled, any ripple animator is cancelled and cleared, and
 * the marker image's vertical offset is reset.
 */
package app.map.nearby

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.ImageView
import com.symetro.passenger.ui.MainActivity
import com.symetro.passenger.view.CorrugationView
import com.symetro.passenger.R.id as ViewIds
import app.popup.RippleUpdateListener

class RippleAnimatorListener(val activity: MainActivity): Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        activity.findViewById<CorrugationView>(ViewIds.cvRipple).apply {
            animator = ValueAnimator.ofFloat(0.0f, maxValue).apply {
                duration = rippleDuration.toLong()
            }
            animator?.addUpdateListener(RippleUpdateListener(this))
            animator?.start()
        }
    }

    override fun onAnimationRepeat(animation: Animator) { }

    override fun onAnimationCancel(animation: Animator) {
        activity.findViewById<CorrugationView>(ViewIds.cvRipple).apply {
            animator?.let {
                it.cancel()
                // Clearing the field makes a later cancel, or the null-safe calls in
                // onAnimationEnd, find no ripple in progress.
                animator = null
            }
        }
        activity.findViewById<ImageView>(ViewIds.ivMarker).apply {
            // Puts the marker image back at its untranslated vertical position.
            translationY = 0f
        }
    }

    override fun onAnimationStart(animation: Animator) { }

}
