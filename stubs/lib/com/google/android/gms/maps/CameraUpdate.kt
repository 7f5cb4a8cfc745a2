// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps): an opaque camera move,
// here the rule that turns the map's current state into the new camera position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val resolve: (GoogleMap) -> CameraPosition)
