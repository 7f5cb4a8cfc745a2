/*
 * Animator evaluator that turns an animation fraction into a LatLng by handing it to the
 * interpolator; a null endpoint throws.
 */
package app.util

import android.animation.TypeEvaluator
import com.google.android.gms.maps.model.LatLng

internal class LatLngEvaluator(private val interpolator: LatLngInterpolator) :
    TypeEvaluator<LatLng> {
    override fun evaluate(fraction: Float, startValue: LatLng?, endValue: LatLng?): LatLng {
        return interpolator.interpolate(fraction, startValue!!, endValue!!)
    }
}
