// Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps): a builder holding the
// values GoogleMap.addPolyline copies into a Polyline.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    internal val points = ArrayList<LatLng>()
    internal var color = Color.BLACK
    internal var width = 10f
    internal var jointType = 0

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { this.points.addAll(points) }

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun width(width: Float): PolylineOptions = apply { this.width = width }

    fun jointType(type: Int): PolylineOptions = apply { jointType = type }
}
