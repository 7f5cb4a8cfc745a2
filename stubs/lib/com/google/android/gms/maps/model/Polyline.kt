// Stand-in for the Google Maps SDK's Polyline (play-services-maps): keeps points, colour, width and
// joint type; remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    /**
     * Points, colour, width and joint type stay fixed here, while the real Polyline has a setter
     * for each.
     */
    val points: List<LatLng> = options.points.toList()
    val color: Int = options.color
    val width: Float = options.width
    val jointType: Int = options.jointType

    fun remove() = onRemove(this)
}
