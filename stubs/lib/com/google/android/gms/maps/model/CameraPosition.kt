// Stand-in for the Google Maps SDK's CameraPosition (play-services-maps): target, zoom, tilt and
// bearing of a map camera.
package com.google.android.gms.maps.model

/**
 * Tilt and bearing are kept as given, while the real class rejects a tilt outside 0 to 90 and
 * wraps bearing into [0, 360).
 */
data class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float,
)
