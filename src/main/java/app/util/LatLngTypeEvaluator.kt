/*
 * Public TypeEvaluator for animating a LatLng, which hands each fraction and both endpoints to the
 * interpolator; a null endpoint throws.
 */
package app.util

import android.animation.TypeEvaluator
import com.google.android.gms.maps.model.LatLng

class LatLngTypeEvaluator(private val interpolator: LatLngInterpolator) :
    TypeEvaluator<LatLng> {
    override fun evaluate(fraction: Float, startValue: LatLng?, endValue: LatLng?): LatLng {
        return interpolator.interpolate(fraction, startValue!!, endValue!!)
    }
}
