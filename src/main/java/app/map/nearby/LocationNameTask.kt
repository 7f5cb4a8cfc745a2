/*
 * Turns the coordinates given at construction into a named Hong Kong start point for the activity.
 * run calls requestGeocoding on the IO dispatcher. Back on the caller's context, it either parses
 * the reply with parseAddress and shows it through onLocationReceived, or logs the user out with
 * guideToLogin for status "2" or "309"; other statuses change nothing. Because the result handling
 * writes to views, run has to be called from a coroutine on the main thread.
 */
package app.map.nearby

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.symetro.passenger.R.id as ViewIds
import app.network.ApiMethods
import app.network.geocoding
import app.order.socket.OrderSocket
import app.util.AlertHelper
import app.util.LoginRedirectAction
import app.util.MapTypeTokenAlt
import app.util.SharedPrefs
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.symetro.passenger.network.ApiResponse
import com.symetro.passenger.ui.MainActivity
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class LocationNameTask(
    private val activity: MainActivity,
    private val latitude: Double,
    private val longitude: Double,
) {

    suspend fun run() {
        val result = withContext(Dispatchers.IO) { requestGeocoding() }
        when (result.status) {
            "1" -> onLocationReceived(parseAddress(result.jsonResult as? String))
            "2", "309" -> guideToLogin()
        }
    }

    private suspend fun requestGeocoding(): ApiResponse<Any> {
        val api = ApiMethods
        val location = "$latitude,$longitude"
        val type = "premise|airport|park|political|locality|point_of_interest"
        val region = "HK"
        val language = "zh-TW"
        val id = api.getPassengerId()
        val token = api.getPassengerToken()
        // The sorted map holds the credentials and query values in key order; the same values also
        // go to geocoding as separate arguments.
        val params = sortedMapOf<String, Any>(
            "Passenger_ID" to id,
            "Passenger_Token" to token,
            "latlng" to location,
            "result_type" to type,
            "region" to region,
            "language" to language
        )
        return api.apiCall { geocoding(id, token, params, location, type, region, language) }
    }

    private fun parseAddress(json: String?): ClsAddress? {
        return try {
            if (json != null) {
                val data = ObjectMapper().readValue(json, MapTypeTokenAlt())
                val status = data?.get("status")?.toString()
                if (data != null && status == "OK") {
                    // Any missing key or unexpected type in the reply throws here or further down,
                    // and the catch turns that into a null address.
                    val results = data["results"] as ArrayList<Map<String, Any>>
                    if (results.size > 0) {
                        val result = results.first()
                        val com = result["address_components"] as ArrayList<Map<String, Any>>
                        if (com.size > 0) {
                            val formattedAddress = result["formatted_address"] as String
                            var country = ""
                            var name = ""
                            // Walking components from last to first builds the name from the
                            // broadest part to the narrowest, joined with no separator. For
                            // example, premise "A", route "B", locality+political "C" and
                            // country+political "HK" give country "HK" and name "BA", since street
                            // numbers and political localities are skipped.
                            for (i in com.lastIndex downTo 0) {
                                val item = com[i]
                                val type = item["types"] as ArrayList<String>
                                if (type.contains("country") && type.contains("political")) {
                                    country = item["short_name"].toString()
                                } else if (!type.contains("street_number") && !(type.contains("locality") && type.contains("political"))) {
                                    name += item["short_name"]
                                }
                            }
                            val countryCode = country.uppercase(Locale.getDefault())
                            // Only a Hong Kong result with a non-empty name is accepted; anything
                            // else falls through to null.
                            if (countryCode == "HK" && name.isNotEmpty()) {
                                val placeId = result["place_id"] as String
                                val geometry = result["geometry"] as Map<String, Map<String, Double?>>
                                val location = geometry["location"]!!
                                val lng = location["lng"] ?: 0.0
                                val lat = location["lat"] ?: 0.0
                                return ClsAddress(placeId, "", name, formattedAddress, name, lng, lat, "")
                            }
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun onLocationReceived(address: ClsAddress?) {
        // The requested coordinates overwrite the geocoded ones, so the start point stays where
        // the map was.
        address?.latitude = latitude
        address?.longitude = longitude
        // This is assigned even when the address is null, so a failed lookup clears any earlier
        // start address.
        activity.startAddress = address
        if (address != null) {
            activity.findViewById<TextView>(ViewIds.tvMessage).text = address.issuerLocation
            val text = activity.getString(R.string.formatter_start)
            val msg = String.format(text, address.issuerLocation)
            val start = SpannableString(msg)
            // The coloured range runs from index 1 to the location length plus 4, exclusive. It
            // only lines up with the location while formatter_start keeps its current layout; a
            // 5-character location colours indices 1 through 8.
            start.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity.context, R.color.color_app)),
                1,
                address.issuerLocation.length + 4,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            activity.findViewById<TextView>(ViewIds.tvStartPoint).text = start
            activity.animatorSet.start()
        } else {
            activity.findViewById<TextView>(ViewIds.tvStartPoint).text =
                activity.getString(R.string.error_get_location)
            activity.findViewById<TextView>(ViewIds.tvMessage).text =
                activity.getString(R.string.pls_move_map)
        }
    }

    private fun guideToLogin() {
        // If the activity has no context, the whole logout is skipped, including the socket
        // disconnect.
        activity.context?.let {
            OrderSocket.instance.disconnect(true)
            // This clears the user saved under the same key that MemberInfoTask reads and
            // rewrites.
            SharedPrefs("KT_Keeper_User").put(null)
            val title = it.getString(R.string.logout)
            val msg = it.getString(R.string.token_invalid)
            AlertHelper.showConfirmDialog(
                it,
                title,
                msg,
                false,
                "",
                LoginRedirectAction(it),
                "",
                null
            )
        }
    }
}
