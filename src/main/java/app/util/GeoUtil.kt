package app.util

import com.google.android.gms.maps.model.LatLng

object GeoUtil {
    /**
     * Method to compute the bearing between given coordinates.
     *
     * @param src Source coordinate.
     * @param ds  Destination coordinate.
     * @return the angle between the 2 parameters.
     */
    fun computeBearing(src: LatLng, ds: LatLng): Double {
        val lat1 = src.latitude * 3.14159 / 180.0
        val lon1 = src.longitude * 3.14159 / 180.0
        val lat2 = ds.latitude * 3.14159 / 180.0
        val lon2 = ds.longitude * 3.14159 / 180.0
        val dLon = lon2 - lon1
        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = (Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon))
        val brng = Math.atan2(y, x)
        return (Math.toDegrees(brng) + 360) % 360
    }
}
