// Stand-in for the Google Maps SDK's JointType (play-services-maps): polyline joint constants.
package com.google.android.gms.maps.model

/**
 * Only ROUND is defined here, while the real class also has DEFAULT (0) and BEVEL (1).
 */
object JointType {
    const val ROUND = 2
}
