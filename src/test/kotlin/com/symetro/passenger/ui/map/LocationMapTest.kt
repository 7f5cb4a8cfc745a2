/*
 * Opens the location map screen for one Hong Kong station address with address type 4, waits for
 * the map, and then checks the screen's output. It checks the single end-point marker, the zoom of
 * 17, the name and address card and the pulse ground overlay centred on the address. Finally it
 * confirms that tapping back finishes the screen.
 */
package com.symetro.passenger.ui.map

import android.content.Intent
import android.os.Parcelable
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsAddress
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationMapTest : AppTest() {
    @Test
    fun showsTheAddressWithItsMarkerCardAndPulseThenGoesBack() {
        val address = ClsAddress("hk-016", "", "尖沙咀站", "尖沙咀彌敦道", "尖沙咀站", 114.1722, 22.2974, "")
        val a = launch(LocationMapActivity::class.java, Intent(app, LocationMapActivity::class.java)
            .putExtra("para_data_address", address as Parcelable).putExtra("para_issue_address_type", 4))
        settle(1500)
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        settle(100)
        val marker = map!!.markers.single()
        // LatLng takes latitude first, so 22.2974 here is the address's second coordinate argument
        // and 114.1722 its first.
        assertEquals(LatLng(22.2974, 114.1722), marker.position)
        assertEquals(R.drawable.icon_end_point, marker.icon!!.resourceId)
        assertEquals(17f, map!!.cameraPosition.zoom)
        assertEquals(listOf("尖沙咀站", "尖沙咀彌敦道"), listOf(a.findViewById<TextView>(R.id.tvName).text.toString(), a.findViewById<TextView>(R.id.tvAddress).text.toString()))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_container).visibility)
        val pulse = map!!.groundOverlays.single()
        assertEquals(LatLng(22.2974, 114.1722), pulse.position)
        // Only a range is checked, so the test holds at whatever point of the pulse the width is
        // read.
        assertTrue(pulse.width in 1f..300f)

        a.findViewById<View>(R.id.ivLeftBack).performClick()
        assertTrue(a.isFinishing)
    }
}
