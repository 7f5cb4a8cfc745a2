/*
 * Interpolates between two map coordinates. SphericalInterpolator moves along the great circle
 * that joins them: it turns both points into unit vectors, mixes them with spherical weights and
 * turns the result back into degrees.
 */
package app.util

import com.google.android.gms.maps.model.LatLng

interface LatLngInterpolator {
    fun interpolate(fraction: Float, from: LatLng?, to: LatLng?): LatLng

    class SphericalInterpolator : LatLngInterpolator {
        override fun interpolate(fraction: Float, from: LatLng?, to: LatLng?): LatLng {
            val fromLat = Math.toRadians(from!!.latitude)
            val fromLng = Math.toRadians(from.longitude)
            val toLat = Math.toRadians(to!!.latitude)
            val toLng = Math.toRadians(to.longitude)
            val cosFromLat = Math.cos(fromLat)
            val cosToLat = Math.cos(toLat)

            // Computes Spherical interpolation coefficients.
            val angle = 2 * Math.asin(
                Math.sqrt(
                    Math.pow(Math.sin((fromLat - toLat) / 2), 2.0) +
                            cosFromLat * cosToLat * Math.pow(Math.sin((fromLng - toLng) / 2), 2.0)
                )
            )
            val sinAngle = Math.sin(angle)
            // For points that coincide or are antipodal, sinAngle is near zero and a and b would
            // divide by it, so the start point is returned instead.
            if (sinAngle < 1E-6) {
                return from
            }
            // A fraction of 0 gives a=1 and b=0, which is from; 1 gives a=0 and b=1, which is to;
            // at 0.5 both equal 1/(2cos(angle/2)).
            val a = Math.sin((1 - fraction) * angle) / sinAngle
            val b = Math.sin(fraction * angle) / sinAngle

            // Converts from polar to vector and interpolate.
            val x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng)
            val y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng)
            val z = a * Math.sin(fromLat) + b * Math.sin(toLat)

            // Converts interpolated vector back to polar.
            val lat = Math.atan2(z, Math.sqrt(x * x + y * y))
            val lng = Math.atan2(y, x)
            return LatLng(
                Math.toDegrees(lat),
                Math.toDegrees(lng)
            )
        }
    }
}
