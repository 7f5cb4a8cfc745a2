/*
 * Animator listener that turns a map marker toward the bearing from startPosition to endPosition,
 * and on each frame also centres its anchor and lays it flat.
 */
package app.util

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

class MarkerRotationAnimator(private val marker: Marker, private val startPosition: LatLng, private val endPosition: LatLng) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        try{
            val v = animator.animatedFraction
            val delta = marker.rotation
            // bearing is the clockwise turn still needed, from 0 to 360. For example, a current
            // rotation of 350 and a target of 10 give 20, and at fraction 0.5 the marker is set to
            // 0.
            val bearing = (GeoUtil.computeBearing(startPosition, endPosition).toFloat() - delta + 360) % 360
            // Turn the shorter way round: angles above 180 become negative
            val rotation = (v * (if (bearing > 180) bearing - 360 else bearing) + delta + 360) % 360
            marker.rotation = rotation
            marker.setAnchor(0.5f, 0.5f)
            marker.isFlat = true
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
