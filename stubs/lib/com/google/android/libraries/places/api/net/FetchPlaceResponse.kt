// Stand-in for the Google Places SDK for Android (not served): place-details response.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

class FetchPlaceResponse(val place: Place)
