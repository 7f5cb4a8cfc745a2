/*
 * Shows one address on a Google Map and can turn on the device's own location layer. onCreate
 * reads the address and its type from the intent extras and asks for the map asynchronously.
 * Everything map-related waits for onMapReady: it places a marker whose icon depends on the type,
 * fills and animates in the address card, centres the camera and starts a pulse circle. It then
 * enables the location layer if fine location is granted, or asks for it and finishes the job in
 * onRequestPermissionsResult.
 */
package com.symetro.passenger.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import app.popup.MapPulse
import app.ui.base.BaseActivity
import app.ui.map.ConsumeTouchListener
import app.ui.map.FinishClickListener
import app.ui.map.MapPaddingRunnable
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_location_map.*

class LocationMapActivity : BaseActivity(), OnMapReadyCallback {

    lateinit var fusedLocationClient: FusedLocationProviderClient
    var map: GoogleMap? = null
    var lastLocation: Location? = null
    var address: ClsAddress? = null
    var addressAnimation: Animation? = null
    var addressType: Int = 0 //地址类型，决定标记图标：3:出发点；4:终点；5:途经点
    var pulseCircle: MapPulse? = null

    @SuppressLint("MissingPermission")
    fun requestLastLocation() {
        // Binding the listener to this activity lets the Tasks API drop it when the activity
        // stops. A successful task can still carry a null result when no location is cached.
        fusedLocationClient.lastLocation.addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            lastLocation = task.result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_map)
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_no)

        // The type is read only together with the address. Without the address extra, onMapReady
        // draws no marker, card or pulse.
        if (intent?.hasExtra("para_data_address") == true) {
            address = intent.getParcelableExtra("para_data_address")
            addressType = intent.getIntExtra("para_issue_address_type", 0)
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later on the main thread, so address and addressType must already be set
        // here.
        mapFragment.getMapAsync(this)

        //返回
        ivLeftBack.setOnClickListener(FinishClickListener(this))
        //阻止点击穿透
        ll_container.setOnTouchListener(ConsumeTouchListener)
    }

    // Cancels the card's enter animation and hides the pulse started in onMapReady; both may still
    // be null if the map never became ready.
    override fun onDestroy() {
        super.onDestroy()
        addressAnimation?.cancel()
        addressAnimation = null
        ll_container?.clearAnimation()
        //隐藏动画效果
        pulseCircle?.hide()
    }

    override fun finish() {
        super.finish()
        // Mirrors the bottom-in transition set in onCreate, so the screen slides back out
        // downward.
        overridePendingTransition(R.anim.anim_no, R.anim.anim_bottom_out)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        googleMap.uiSettings?.isRotateGesturesEnabled = false //启用或禁用旋转手势
        map?.isIndoorEnabled = false //禁用或启用室内地图
        // Everything up to the permission check depends on the address. With no address, the map
        // keeps its default camera and only the location layer is handled.
        if (address != null) {
            val latLng = LatLng(address!!.latitude, address!!.longitude)
            map?.addMarker(
                MarkerOptions().position(latLng).icon(
                    BitmapDescriptorFactory.fromResource(
                        when (addressType) {
                            // For example, addressType 4 gets the end-point icon. Any value
                            // outside 3 to 5, including the default 0, falls back to the generic
                            // marker.
                            3 -> R.drawable.icon_start_point
                            4 -> R.drawable.icon_end_point
                            5 -> R.drawable.icon_via_point
                            else -> R.drawable.icon_map_marker
                        }
                    )
                )
            )
            // A null or empty issuerLocation hides the name line entirely rather than showing
            // blank text.
            if (!address?.issuerLocation.isNullOrEmpty()) {
                tvName.text = address?.issuerLocation
            } else {
                tvName.visibility = View.GONE
            }
            tvAddress.text = address?.locationDtl
            // Posting the runnable to the card's queue defers it until after the current layout
            // pass instead of running it inline.
            ll_container.post(MapPaddingRunnable(this))
            addressAnimation =
                AnimationUtils.loadAnimation(context, R.anim.show_map_enter)
            ll_container.clearAnimation()
            ll_container.animation = addressAnimation
            ll_container.visibility = View.VISIBLE
            // Zoom level 17 centres the camera on the marker with no animation.
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))

            pulseCircle = MapPulse(context, map!!, latLng)
            // The pulse is set up between hide() and show(), so show() starts it with the values
            // below.
            pulseCircle!!.hide()
            pulseCircle!!.frequency = 1
            pulseCircle!!.pulseColor = Color.parseColor("#7000822C")
            pulseCircle!!.strokeColor = Color.BLACK
            pulseCircle!!.strokeWidth = 0
            pulseCircle!!.radius = 150f
            pulseCircle!!.duration = 1500L
            pulseCircle!!.opacity = 0.7f
            pulseCircle!!.show()
        }
        // Below API 23, permissions are granted at install. That branch only fetches the last
        // location and leaves the location layer as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                map?.isMyLocationEnabled = true
                map?.uiSettings?.setMyLocationButtonEnabled(true)
                requestLastLocation()
            } else
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1000
                )
        } else {
            requestLastLocation()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1000 matches the request code used in onMapReady. Only one permission was requested, so
        // only the first result is checked; a denial leaves the map without the location layer.
        if (requestCode == 1000 && grantResults.isNotEmpty() &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.setMyLocationButtonEnabled(true)
            requestLastLocation()
        }
    }
}
