// Stand-in for the Google Maps SDK's LatLngBounds (play-services-maps): a south-west/north-east
// box with its Builder (which does not handle boxes crossing the antimeridian).
package com.google.android.gms.maps.model

class LatLngBounds(southwest: LatLng, northeast: LatLng) {
    @JvmField
    val southwest: LatLng = southwest

    @JvmField
    val northeast: LatLng = northeast

    init {
        require(southwest.latitude <= northeast.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    private val crossesAntimeridian get() = southwest.longitude > northeast.longitude

    val center: LatLng
        get() {
            val east = if (crossesAntimeridian) northeast.longitude + 360 else northeast.longitude
            return LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2)
        }

    fun contains(point: LatLng): Boolean {
        val lng = point.longitude
        val inLng = if (crossesAntimeridian) lng >= southwest.longitude || lng <= northeast.longitude
        else lng >= southwest.longitude && lng <= northeast.longitude
        return inLng && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
    }

    override fun equals(other: Any?) = other is LatLngBounds && southwest == other.southwest && northeast == other.northeast

    override fun hashCode() = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString() = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        /**
         * Longitude is a plain min and max here: including 179 and then -179 gives west -179 and
         * east 179, a box nearly round the globe, while the real Builder picks the 2° box across
         * the antimeridian.
         */
        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        /** Throws IllegalStateException when no point was included. */
        fun build(): LatLngBounds {
            check(south <= north) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}
