// Stand-in for the Google Maps SDK's GroundOverlayOptions (play-services-maps): a builder holding
// the values GoogleMap.addGroundOverlay copies into a GroundOverlay.
package com.google.android.gms.maps.model

class GroundOverlayOptions {
    internal var position: LatLng? = null
    internal var width = 0f
    internal var transparency = 0f
    internal var image: BitmapDescriptor? = null

    /** [width] is in metres; a null [location] throws, as with the real options. */
    fun position(location: LatLng?, width: Float): GroundOverlayOptions = apply {
        position = location ?: throw NullPointerException("Location must be specified")
        this.width = width
    }

    /**
     * Any value is kept here, while the real options reject a transparency outside 0 to 1.
     */
    fun transparency(transparency: Float): GroundOverlayOptions = apply { this.transparency = transparency }

    fun image(imageDescriptor: BitmapDescriptor): GroundOverlayOptions = apply { image = imageDescriptor }
}
