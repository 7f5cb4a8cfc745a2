/*
 * Animator listener that copies each frame's value into the ripple view's radius and redraws it;
 * the animator must produce Float values.
 */
package app.popup

import android.animation.ValueAnimator
import com.symetro.passenger.view.CorrugationView

/**
 * Feeds the running ripple animator's value into the view as its radius.
 */
class RippleUpdateListener(private val view: CorrugationView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.radius = animation.animatedValue as Float
        view.invalidate()
    }
}
