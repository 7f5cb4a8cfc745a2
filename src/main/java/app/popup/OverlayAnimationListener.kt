/*
 * Updates one pulse overlay on each animation frame. It grows the overlay's radius linearly toward
 * the holder's radius and sets its transparency to the animated fraction. Near the end of the
 * animation it also moves the overlay to the holder's current center.
 */
package app.popup

import android.animation.ValueAnimator

/**
 * Overlay动画监听器
 */
class OverlayAnimationListener(private val holder: MapPulse, private val index: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animRatio = animation.animatedFraction
        // 增加Overlay半径
        val currentRadius = holder.radius * animRatio
        // A null overlay at this index is skipped without error.
        holder.mOverlays[index]?.let {
            it.setDimensions(currentRadius.toFloat())
        }
        // 更新透明度
        holder.mOverlays[index]?.let {
            it.setTransparency(animRatio)
        }
        // 半径接近目标时同步圆心
        val remainDist = holder.radius - currentRadius
        // Within 10 units of the target, e.g. radius 100 at fraction 0.95 leaves 5, the overlay is
        // recentred; the !== check compares references, so an equal but distinct center object
        // still triggers it.
        if (remainDist <= 10) {
            val center = holder.center
            if (center !== holder.lastCenter) {
                holder.mOverlays[index]?.let {
                    it.setPosition(center)
                }
            }
        }
    }
}
