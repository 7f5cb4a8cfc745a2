// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location), which
// needs the Play services app: answers lastLocation from Android's LocationManager (GPS, else
// network, else passive provider) as a completed gms Task.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val context: Context = context.applicationContext ?: context

    /**
     * The newest cached fix of the GPS, else network, else passive provider; null when none has
     * one. Throws SecurityException without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION.
     */
    val lastLocation: Task<Location>
        get() {
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw SecurityException("lastLocation needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            // Takes the first provider in this order that has any cached fix, even an older one,
            // instead of the fused provider's location.
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .firstNotNullOfOrNull { provider ->
                    // A provider this app may not read (coarse only) or that does not exist is skipped.
                    try {
                        manager?.getLastKnownLocation(provider)
                    } catch (e: SecurityException) {
                        null
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
            // Already complete when returned, unlike the library's Task.
            return Tasks.forResult<Location>(location)
        }

    private fun granted(permission: String) =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
}
