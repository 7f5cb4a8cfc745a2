// Stand-in for the Google Maps SDK's UiSettings (play-services-maps): only keeps the flags the app
// sets; nothing is drawn.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isMapToolbarEnabled = true
    var isIndoorLevelPickerEnabled = true
    var isScrollGesturesEnabledDuringRotateOrZoom = true

    // The app both assigns the property and calls setMyLocationButtonEnabled(..), so the
    // property's own setter gets another JVM name.
    var isMyLocationButtonEnabled = true
        @JvmName("setMyLocationButtonEnabledValue") set

    fun setMyLocationButtonEnabled(enabled: Boolean) {
        isMyLocationButtonEnabled = enabled
    }
}
