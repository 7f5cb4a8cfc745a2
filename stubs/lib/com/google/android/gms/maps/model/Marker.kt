// Stand-in for the Google Maps SDK's Marker (play-services-maps): keeps position, rotation, anchor,
// flat flag, title, icon and tag; remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position: LatLng = options.position ?: throw IllegalArgumentException("latlng cannot be null - a position is required.")
    var rotation = 0f
    var isFlat = false
    var tag: Any? = null
    /**
     * Title and icon stay fixed here, while the real Marker has setTitle and setIcon.
     */
    val title: String? = options.title

    /** Stand-in only, for tests: the icon from MarkerOptions (null means the default marker). */
    val icon: BitmapDescriptor? = options.icon

    /** Stand-in only, for tests: the anchor last given to setAnchor (default bottom centre). */
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set

    fun setAnchor(anchorU: Float, anchorV: Float) {
        this.anchorU = anchorU
        this.anchorV = anchorV
    }

    fun remove() = onRemove(this)
}
