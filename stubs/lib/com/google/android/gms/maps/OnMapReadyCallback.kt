// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): the callback that
// SupportMapFragment.getMapAsync hands the fragment's GoogleMap to.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
