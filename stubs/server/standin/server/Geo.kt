// Stand-in for the taxi company's backend (not the real server): places, simulated taxis,
// Google-shaped geocoding and directions answers built from stubs/data.
package standin.server

import java.io.File
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class LatLng(val lat: Double, val lng: Double)

class Place(val id: String, val name: String, val address: String, val district: String, val at: LatLng)

class Driver(val id: String, val name: String, val tel: String, val plate: String, val taxiType: Int, val star: Double, val home: LatLng) {
    var at = home
    fun json() = obj("DriverID" to id, "Latitude" to at.lat, "Longitude" to at.lng, "TaxiType" to taxiType)
}

/** Reads a data file from the class path (/name) or from stubs/data (or -Dstandin.data) on disk. */
fun readData(name: String): String? =
    Geo::class.java.getResource("/$name")?.readText()
        ?: File(System.getProperty("standin.data") ?: "stubs/data", name).takeIf { it.isFile }?.readText()

@Suppress("UNCHECKED_CAST")
private fun readRows(name: String): List<Map<String, Any?>> = try {
    readData(name)?.let { mapper.readValue(it, List::class.java) as List<Map<String, Any?>> } ?: emptyList()
} catch (e: Exception) { log("WARNING: cannot read $name: $e"); emptyList() }

private fun Map<String, Any?>.s(k: String) = this[k]?.toString() ?: ""
private fun Map<String, Any?>.d(k: String) = this[k]?.toString()?.toDoubleOrNull() ?: 0.0

fun metres(a: LatLng, b: LatLng): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

fun inHongKong(p: LatLng) = p.lat in 22.13..22.57 && p.lng in 113.82..114.45

/** "lat,lng" → LatLng (also accepts Google's "via:" prefix). */
fun parseLatLng(s: String): LatLng? {
    val parts = s.removePrefix("via:").split(',')
    if (parts.size != 2) return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lng = parts[1].trim().toDoubleOrNull() ?: return null
    return LatLng(lat, lng)
}

/** Google's encoded polyline format. */
fun encodePolyline(points: List<LatLng>): String {
    val sb = StringBuilder()
    var pLat = 0; var pLng = 0
    fun put(v0: Int) {
        var v = if (v0 < 0) (v0 shl 1).inv() else v0 shl 1
        while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f)) + 63).toChar()); v = v shr 5 }
        sb.append((v + 63).toChar())
    }
    for (p in points) {
        val lat = Math.round(p.lat * 1e5).toInt(); val lng = Math.round(p.lng * 1e5).toInt()
        put(lat - pLat); put(lng - pLng)
        pLat = lat; pLng = lng
    }
    return sb.toString()
}

class Geo {
    private var placeList: List<Place>? = null
    /** Loaded on first use (and retried while the file is missing or empty). */
    val places: List<Place>
        get() = placeList ?: readRows("hk_places.json")
            .map { Place(it.s("id"), it.s("name"), it.s("address"), it.s("district"), LatLng(it.d("lat"), it.d("lng"))) }
            .also { if (it.isNotEmpty()) placeList = it }

    val drivers: List<Driver> = readRows("hk_drivers.json").map {
        Driver(it.s("DriverID"), it.s("MemberName"), it.s("DriverTel"), it.s("DriverPlateNO"), it.d("TaxiType").toInt(),
            it.d("DriverStar"), LatLng(it.d("Latitude"), it.d("Longitude")))
    }

    fun driver(id: String) = drivers.find { it.id == id }

    /** JsonResult of Passenger/geocoding: a string of Google Geocoding JSON for the nearest place within 3 km. */
    fun geocode(latlng: String): String {
        val at = parseLatLng(latlng) ?: return mapper.writeValueAsString(obj("status" to "INVALID_REQUEST", "results" to emptyList<Any>()))
        // Only the one nearest entry of the bundled place list, within 3 km and inside the Hong
        // Kong box, can be found here, whereas Google's reverse geocoding answers points anywhere
        // with a list of results of differing precision.
        val place = if (inHongKong(at)) places.minByOrNull { metres(at, it.at) }?.takeIf { metres(at, it.at) <= 3000 } else null
        if (place == null) return mapper.writeValueAsString(obj("status" to "ZERO_RESULTS", "results" to emptyList<Any>()))
        // Every result here is a point_of_interest with an APPROXIMATE location and only name,
        // district and country components, whereas Google builds its components from its own map
        // data.
        val result = obj(
            "formatted_address" to place.address,
            "place_id" to place.id,
            "geometry" to obj("location" to obj("lat" to place.at.lat, "lng" to place.at.lng), "location_type" to "APPROXIMATE"),
            "address_components" to listOf(
                obj("long_name" to place.name, "short_name" to place.name, "types" to listOf("point_of_interest")),
                obj("long_name" to place.district, "short_name" to place.district, "types" to listOf("neighborhood", "political")),
                obj("long_name" to "香港", "short_name" to "HK", "types" to listOf("country", "political"))),
            "types" to listOf("point_of_interest"))
        return mapper.writeValueAsString(obj("status" to "OK", "results" to listOf(result)))
    }

    /** Road distance estimate: straight line × 1.3. */
    fun roadMetres(a: LatLng, b: LatLng) = (metres(a, b) * 1.3).roundToInt()

    /** Straight segments through [pts], a few interpolated points per segment. */
    fun polyline(pts: List<LatLng>): String {
        val line = ArrayList<LatLng>()
        for (i in 0 until pts.size - 1) {
            val a = pts[i]; val b = pts[i + 1]
            val n = (metres(a, b) / 250).toInt().coerceIn(1, 20)
            for (k in 0 until n) line += LatLng(a.lat + (b.lat - a.lat) * k / n, a.lng + (b.lng - a.lng) * k / n)
        }
        line += pts.last()
        return encodePolyline(line)
    }

    /** JsonResult of Passenger/directions: a string of Google Directions JSON, one leg per stop, ~30 km/h. */
    fun directions(origin: String, destination: String, waypoints: String): String {
        val stops = listOf(origin) + waypoints.split('|').filter { it.isNotBlank() } + destination
        val pts = stops.map { parseLatLng(it) ?: return mapper.writeValueAsString(obj("status" to "INVALID_REQUEST", "routes" to emptyList<Any>())) }
        // One stop outside the Hong Kong box turns the whole request into ZERO_RESULTS, whereas
        // Google routes between any places joined by road.
        if (!pts.all(::inHongKong)) return mapper.writeValueAsString(obj("status" to "ZERO_RESULTS", "routes" to emptyList<Any>()))
        // Each leg carries distance, duration and end points but no steps array, which Google's
        // legs always include.
        val legs = (0 until pts.size - 1).map { i ->
            val m = roadMetres(pts[i], pts[i + 1])
            val secs = (m / (30_000.0 / 3600)).roundToInt()
            obj("distance" to obj("text" to String.format(Locale.ROOT, "%.1f 公里", m / 1000.0), "value" to m),
                "duration" to obj("text" to "${(secs / 60.0).roundToInt().coerceAtLeast(1)} 分鐘", "value" to secs),
                "start_location" to obj("lat" to pts[i].lat, "lng" to pts[i].lng),
                "end_location" to obj("lat" to pts[i + 1].lat, "lng" to pts[i + 1].lng))
        }
        // The summary is empty and there is no bounds field, unlike a Google route, and the
        // overview polyline runs straight between stops rather than along roads.
        val route = obj("summary" to "", "legs" to legs, "overview_polyline" to obj("points" to polyline(pts)), "warnings" to emptyList<Any>())
        return mapper.writeValueAsString(obj("status" to "OK", "routes" to listOf(route)))
    }

    /** JsonResult of Passenger/NearbyCar: a string of the free drivers within 3 km, each moved a little. */
    fun nearby(lat: String, lng: String, busy: Set<String>): String {
        val at = LatLng(lat.toDoubleOrNull() ?: 0.0, lng.toDoubleOrNull() ?: 0.0)
        val near = drivers.filter { it.id !in busy && metres(at, it.at) <= 3000 }
        for (d in near) {
            val next = LatLng(d.at.lat + Random.nextDouble(-0.0004, 0.0004), d.at.lng + Random.nextDouble(-0.0004, 0.0004))
            // Cruise around home: a step that leaves 1.5 km of it goes back towards it.
            d.at = if (metres(next, d.home) <= 1500) next else LatLng((d.at.lat + d.home.lat) / 2, (d.at.lng + d.home.lng) / 2)
        }
        return mapper.writeValueAsString(near.map { it.json() })
    }

    /** Nearest free driver to [at], of [taxiType] when one of that type is free. */
    fun nearestFree(at: LatLng, taxiType: Int, busy: Set<String>): Driver? {
        val free = drivers.filter { it.id !in busy }
        return (free.filter { it.taxiType == taxiType }.ifEmpty { free }).minByOrNull { metres(at, it.at) }
    }
}
