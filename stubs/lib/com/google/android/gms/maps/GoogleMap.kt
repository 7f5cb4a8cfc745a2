// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps), which needs the Play services
// app: keeps the camera, padding, zoom preferences, flags, markers, polylines and ground overlays
// in memory, and calls the camera-move-started and camera-idle listeners on the main looper.
package com.google.android.gms.maps

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val fragment: SupportMapFragment) {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_API_ANIMATION = 2
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    private val handler = Handler(Looper.getMainLooper())
    private var camera = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
    private var minZoom = MIN_ZOOM
    private var maxZoom = MAX_ZOOM
    private var idleListener: OnCameraIdleListener? = null
    private var moveStartedListener: OnCameraMoveStartedListener? = null
    private var adapter: InfoWindowAdapter? = null
    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()
    private val overlayList = ArrayList<GroundOverlay>()

    val uiSettings = UiSettings()
    val cameraPosition: CameraPosition get() = camera
    var isBuildingsEnabled = true
    var isIndoorEnabled = true

    /** Turning it on needs a location permission, as with the real map (SecurityException). */
    var isMyLocationEnabled = false
        set(value) {
            val context = fragment.context
            if (value && context != null && LOCATION_PERMISSIONS.none {
                    context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                }) throw SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = value
        }

    /** Stand-in only, for tests: the padding last given to setPadding (a copy). */
    val padding: Rect get() = Rect(paddingRect)
    private val paddingRect = Rect()

    /** Stand-in only, for tests: markers, polylines and ground overlays now on the map, oldest first. */
    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()
    val groundOverlays: List<GroundOverlay> get() = overlayList.toList()

    /** Stand-in only, for tests: the adapter last given to setInfoWindowAdapter. */
    val infoWindowAdapterForTest: InfoWindowAdapter? get() = adapter

    internal val mapView: View? get() = fragment.view

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Only stored, and read only by newLatLngBounds; the real map also shifts its controls and
        // centres the camera target in the padded area.
        paddingRect.set(left, top, right, bottom)
    }

    fun setMinZoomPreference(minZoomPreference: Float) {
        minZoom = minZoomPreference.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (maxZoom < minZoom) maxZoom = minZoom
        camera = clamped(camera)
    }

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (minZoom > maxZoom) minZoom = maxZoom
        camera = clamped(camera)
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        // Only stored: this stub shows no info windows, so the adapter is never called.
        this.adapter = adapter
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        moveStartedListener = listener
    }

    /** Moves at once; move-started (developer animation) and idle follow on the main looper. */
    fun moveCamera(update: CameraUpdate) {
        camera = clamped(update.resolve(this))
        handler.post {
            moveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
            idleListener?.onCameraIdle()
        }
    }

    /** Like moveCamera, but the camera only changes on the main looper, between move-started and idle. */
    fun animateCamera(update: CameraUpdate) {
        // Jumps in one step with no onCameraMove calls, where the real map animates over time.
        move(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) { update.resolve(this) }
    }

    /**
     * Stand-in only, for tests and consoles: moves the camera as a user's drag (and pinch, when
     * [zoom] is given) would, firing move-started with REASON_GESTURE, then idle, on the main looper.
     */
    fun simulateGesture(target: LatLng, zoom: Float? = null) {
        move(OnCameraMoveStartedListener.REASON_GESTURE) {
            CameraPosition(target, zoom ?: camera.zoom, camera.tilt, camera.bearing)
        }
    }

    private fun move(reason: Int, newPosition: () -> CameraPosition) {
        handler.post {
            moveStartedListener?.onCameraMoveStarted(reason)
            camera = clamped(newPosition())
            idleListener?.onCameraIdle()
        }
    }

    private fun clamped(position: CameraPosition) =
        if (position.zoom in minZoom..maxZoom) position
        else position.copy(zoom = position.zoom.coerceIn(minZoom, maxZoom))

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options) { markerList.remove(it) }.also { markerList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options) { polylineList.remove(it) }.also { polylineList.add(it) }

    fun addGroundOverlay(options: GroundOverlayOptions): GroundOverlay =
        GroundOverlay(options) { overlayList.remove(it) }.also { overlayList.add(it) }

    internal companion object {
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
        val LOCATION_PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
