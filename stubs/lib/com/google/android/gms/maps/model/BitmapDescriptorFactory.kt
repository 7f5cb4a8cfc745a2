// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps): makes
// BitmapDescriptors that only remember their source.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * No initialisation is needed here, while the real factory throws until the Maps SDK is
 * initialised.
 */
object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId, null)

    fun fromBitmap(image: Bitmap) = BitmapDescriptor(null, image)
}
