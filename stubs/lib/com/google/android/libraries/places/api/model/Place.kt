// Stand-in for the Google Places SDK for Android (not served): a place with the requested fields.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

/** Fields that were not requested are null, as in the real SDK. */
class Place(val id: String?, val address: String?, val latLng: LatLng?) {
    /**
     * Only three fields exist here, while the real enum also has NAME and many others.
     */
    enum class Field { ID, ADDRESS, LAT_LNG }
}
