// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps): remembers what the icon
// was made from instead of decoding it, so tests can tell icons apart.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(
    /** Stand-in only, for tests: the drawable id given to fromResource, else null. */
    val resourceId: Int?,
    /** Stand-in only, for tests: the bitmap given to fromBitmap, else null. */
    val bitmap: Bitmap?,
) {
    /**
     * The same id or the same Bitmap object makes two descriptors equal here, while real
     * descriptors compare by identity.
     */
    override fun equals(other: Any?) = other is BitmapDescriptor && resourceId == other.resourceId && bitmap === other.bitmap

    override fun hashCode() = resourceId ?: System.identityHashCode(bitmap)

    override fun toString() =
        if (resourceId != null) "BitmapDescriptor(resource 0x${Integer.toHexString(resourceId)})" else "BitmapDescriptor($bitmap)"
}
