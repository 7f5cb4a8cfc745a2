// Stand-in for the Google Places SDK for Android (not served): the client, answering from the
// Hong Kong place list in the class-path resource /hk_places.json (stubs/data/hk_places.json).
package com.google.android.libraries.places.api.net

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import java.util.Locale

interface PlacesClient {
    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse>
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse>
}

/** One entry of hk_places.json. */
internal class HkPlace(
    val id: String, val name: String, val nameEn: String, val address: String,
    val district: String, val lat: Double, val lng: Double
)

internal object HkPlaceData {
    val places: List<HkPlace> by lazy {
        val stream = javaClass.getResourceAsStream("/hk_places.json")
            ?: throw IllegalStateException("/hk_places.json is not on the class path")
        stream.use { ObjectMapper().readTree(it) }.map {
            HkPlace(
                it.path("id").asText(), it.path("name").asText(), it.path("nameEn").asText(),
                it.path("address").asText(), it.path("district").asText(),
                it.path("lat").asDouble(), it.path("lng").asDouble()
            )
        }
    }
}

internal class HkPlacesClient : PlacesClient {

    /** Case-insensitive substring match on name, English name, address and district; HK only. */
    override fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest) =
        complete(request.cancellationToken) {
            val query = request.query.orEmpty().lowercase(Locale.ROOT)
            val inHk = request.countries.isEmpty() || request.countries.any { it.equals("HK", ignoreCase = true) }
            // A country list without HK gives no predictions here, while the real service would
            // search those countries.
            val matches = if (query.isEmpty() || !inHk) emptyList() else HkPlaceData.places.filter { place ->
                listOf(place.name, place.nameEn, place.address, place.district)
                    .any { it.lowercase(Locale.ROOT).contains(query) }
            }
            FindAutocompletePredictionsResponse(matches.map {
                AutocompletePrediction(it.id, it.name, it.address, "香港" + it.address, request.query.orEmpty())
            })
        }

    /** Unknown ids fail with an ApiException carrying the Places NOT_FOUND status (9012). */
    override fun fetchPlace(request: FetchPlaceRequest) = complete(request.cancellationToken) {
        val place = HkPlaceData.places.firstOrNull { it.id == request.placeId }
            ?: throw ApiException(Status(9012, "NOT_FOUND: no place with id ${request.placeId}"))
        val fields = request.placeFields
        FetchPlaceResponse(
            Place(
                if (Place.Field.ID in fields) place.id else null,
                if (Place.Field.ADDRESS in fields) place.address else null,
                if (Place.Field.LAT_LNG in fields) LatLng(place.lat, place.lng) else null
            )
        )
    }

    /**
     * Runs the work on the main looper and completes the task there. A task tied to a cancellation
     * token is cancelled by the token (gms Tasks does that), and a request whose token was cancelled
     * before its turn never delivers a result.
     */
    private fun <T> complete(token: CancellationToken?, work: () -> T): Task<T> {
        val source = if (token != null) TaskCompletionSource<T>(token) else TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            if (token?.isCancellationRequested == true) return@post
            try {
                source.trySetResult(work())
            } catch (e: Exception) {
                source.trySetException(e)
            }
        }
        return source.task
    }
}
