// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps): builds the camera
// moves the app uses; bounds are fitted with Web-Mercator arithmetic into the map view's size.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

object CameraUpdateFactory {
    /** Zoom used for bounds when the map view has no size yet (or no room is left after padding). */
    private const val NO_SIZE_ZOOM = 14f

    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { map -> map.cameraPosition.let { CameraPosition(latLng, zoom, it.tilt, it.bearing) } }

    /** Centres [bounds] and zooms so they fit the view, less map padding and [padding] px each side. */
    fun newLatLngBounds(bounds: LatLngBounds?, padding: Int): CameraUpdate {
        if (bounds == null) throw NullPointerException("bounds must not be null")
        return CameraUpdate { map -> CameraPosition(centre(bounds), fitZoom(map, bounds, padding), 0f, 0f) }
    }

    private fun mercatorY(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))

    private fun lngSpan(bounds: LatLngBounds) =
        (bounds.northeast.longitude - bounds.southwest.longitude).let { if (it < 0) it + 360 else it }

    private fun centre(bounds: LatLngBounds): LatLng {
        val y = (mercatorY(bounds.southwest.latitude) + mercatorY(bounds.northeast.latitude)) / 2
        val latitude = Math.toDegrees(2 * atan(exp(y)) - PI / 2)
        return LatLng(latitude, bounds.southwest.longitude + lngSpan(bounds) / 2)
    }

    private fun fitZoom(map: GoogleMap, bounds: LatLngBounds, padding: Int): Float {
        val view = map.mapView ?: return NO_SIZE_ZOOM
        val width = view.width - map.padding.left - map.padding.right - 2 * padding
        val height = view.height - map.padding.top - map.padding.bottom - 2 * padding
        // Falls back to zoom 14 before the view has a size, whereas the library's
        // newLatLngBounds(bounds, padding) throws IllegalStateException when the map size is 0.
        if (view.width == 0 || view.height == 0 || width <= 0 || height <= 0) return NO_SIZE_ZOOM
        // The whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
        val world = 256.0 * view.resources.displayMetrics.density
        val xFraction = lngSpan(bounds) / 360
        val yFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * PI)
        val zoomX = if (xFraction > 0) log2(width / (world * xFraction)) else Double.MAX_VALUE
        val zoomY = if (yFraction > 0) log2(height / (world * yFraction)) else Double.MAX_VALUE
        return min(min(zoomX, zoomY), GoogleMap.MAX_ZOOM.toDouble()).toFloat()
    }
}
