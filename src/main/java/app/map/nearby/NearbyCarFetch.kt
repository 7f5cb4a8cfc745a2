/*
 * Fetches the cars near the passenger's current position and brings the activity's driver markers
 * in line with the result, or ends the session on certain status codes. invoke must be called from
 * a coroutine: the request runs on the IO dispatcher, and the response is handled back on the
 * caller's context. Status "1" moves, removes or adds markers and then restarts the activity's
 * countdown timer. "2"/"309" and "311"/"312" cancel the timer, disconnect the order socket, clear
 * the stored user preferences and show a logout dialog. Any other status only restarts the timer.
 */
package app.map.nearby

import android.content.Context
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsDriver
import com.symetro.passenger.ui.MainActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import app.network.ApiMethods
import app.network.getNearbyCars
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NearbyCarFetch(val activity: MainActivity) {

    /**
     * The subclass keeps the generic list type, so Jackson can read the JSON into a
     * MutableList<ClsDriver> even though generics are erased at runtime.
     */
    class DriverListType: TypeReference<MutableList<ClsDriver>>()

    suspend fun invoke() {
        val response = withContext(Dispatchers.IO) {
            val latitude = activity.currentLatLng.latitude.toString()
            val longitude = activity.currentLatLng.longitude.toString()
            val passengerId = ApiMethods.getPassengerId()
            val passengerToken = ApiMethods.getPassengerToken()
            // A sorted map keeps its keys in natural order (Latitude, Longitude, Passenger_ID,
            // Passenger_Token); the coordinates go in as strings.
            val parameter = sortedMapOf<String, Any>(
                "Passenger_ID" to passengerId,
                "Passenger_Token" to passengerToken,
                "Longitude" to longitude,
                "Latitude" to latitude
            )

            ApiMethods.apiCall {
                getNearbyCars(
                    passengerId,
                    passengerToken,
                    parameter,
                    longitude,
                    latitude
                )
            }
        }
        /**
         * Status codes are compared as strings, not numbers.
         */
        when (response.status) {
            "1" -> {
                try {
                    val mapper = ObjectMapper()
                    // If jsonResult is not a String or the JSON does not parse, the catch below
                    // logs the error and leaves every marker untouched.
                    val dataList: MutableList<ClsDriver> =
                        mapper.readValue(response.jsonResult as String, DriverListType())
                    // Move markers of drivers still nearby, drop the others; drivers left in the list get new markers
                    val iterator = activity.markers.iterator()
                    while (iterator.hasNext()) {
                        val markerOnMap = iterator.next()
                        // Each marker's tag must be a map whose "Marker" entry holds the driver ID
                        // first; a marker without it throws, which ends the whole update in the
                        // catch.
                        val tag = markerOnMap.tag as Map<String, Array<Any>>
                        val driverId = tag["Marker"]!![0].toString()
                        var found = false
                        // Example: markers exist for drivers A and B and the response lists A and
                        // C; A is animated to its new position, B's marker is removed, and C is
                        // left in dataList and gets a marker below.
                        for (i in 0 until dataList.size) {
                            val driverInList = dataList[i]
                            if(driverId == driverInList.driverID) {
                                activity.animateMarkerTo(markerOnMap, LatLng(driverInList.latitude, driverInList.longitude))
                                // Removing by index inside the loop works only because the break
                                // follows at once; each matched driver leaves dataList, so only
                                // drivers new to the map remain.
                                dataList.removeAt(i)
                                found = true
                                break
                            }
                        }
                        if(!found) {
                            markerOnMap.remove()
                            // Going through the iterator drops the entry from markers without
                            // a ConcurrentModificationException.
                            iterator.remove()
                        }
                    }
                    // Every driver still in the list had no existing marker and gets a new one.
                    for (driver in dataList) {
                        activity.addDriverMarker(driver)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // Restarted whether or not parsing succeeded.
                activity.countDownTimer.start()
            }
            "2", "309" -> {
                // The timer is cancelled even when context is null, in which case nothing else in
                // this branch runs.
                activity.countDownTimer.cancel()
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    // apply() writes the cleared preferences asynchronously.
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    var title = it.getString(R.string.logout)
                    AlertHelper.showConfirmDialog(
                        it,
                        title,
                        it.getString(R.string.token_invalid),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                    )
                }
            }
            "311", "312" -> {
                activity.countDownTimer.cancel()
                // Same logout sequence as for "2"/"309", but the dialog shows the account-lock
                // message.
                activity.context?.let {
                    OrderSocket.instance.disconnect(true)
                    it.getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                    var title = it.getString(R.string.logout)
                    AlertHelper.showConfirmDialog(
                        it,
                        title,
                        it.getString(R.string.account_lock),
                        false,
                        "",
                        LoginRedirectAction(it),
                        "",
                        null
                    )
                }
            }
            else -> {
                // Unknown statuses leave the markers as they are and only restart the timer.
                activity.countDownTimer.start()
            }
        }
    }
}
