// Stand-in for Google Play services' LocationServices (play-services-location), whose fused
// provider needs the Play services app: hands out FusedLocationProviderClients backed by
// Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
