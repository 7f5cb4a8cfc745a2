// Stand-in for the Google Maps SDK's GroundOverlay (play-services-maps): keeps position, width (in
// metres), transparency and image; remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model

class GroundOverlay internal constructor(options: GroundOverlayOptions, private val onRemove: (GroundOverlay) -> Unit) {
    private var mPosition: LatLng = checkNotNull(options.position) { "Position must be specified" }
    val position: LatLng get() = mPosition
    var width: Float = options.width
        private set
    private var mTransparency: Float = options.transparency
    val transparency: Float get() = mTransparency

    /** Stand-in only, for tests: the image from the options. */
    val image: BitmapDescriptor = checkNotNull(options.image) { "Image must be specified" }

    /**
     * Only the width changes here, while the real overlay also adapts its height to keep the
     * image's aspect ratio.
     */
    fun setDimensions(width: Float) {
        this.width = width
    }

    fun setPosition(position: LatLng?) {
        mPosition = checkNotNull(position) { "Position must be specified" }
    }

    fun setTransparency(transparency: Float) {
        mTransparency = transparency
    }

    fun remove() = onRemove(this)
}
