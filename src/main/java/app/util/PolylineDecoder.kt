/*
 * Turns an encoded polyline string into a list of map coordinates by reading alternating latitude
 * and longitude values and adding each one to a running total.
 */
package app.util

import com.google.android.gms.maps.model.LatLng

object PolylineDecoder {
    // Decodes an encoded polyline: zigzag-encoded deltas in 5-bit chunks, scaled by 1e5
    fun decodePolyline(encoded: String): ArrayList<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                // Subtracting 63 from a character gives a 6-bit value. Bit 32 means another chunk
                // follows, and the low 5 bits are filled in least-significant first.
                b = encoded[index++].code - 63
                result = result or (b and 31 shl shift)
                shift += 5
            } while (b >= 32)
            // The low bit holds the sign. For example, result 3 gives (3 shr 1).inv() = -2, and
            // result 4 gives 2.
            lat += if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 31 shl shift)
                shift += 5
            } while (b >= 32)
            lng += if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
            poly.add(LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5))
        }
        return poly
    }
}
