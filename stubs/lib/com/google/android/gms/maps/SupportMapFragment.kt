// Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps), whose real map needs
// the Play services app: a plain fragment whose view is an empty FrameLayout, and which hands its
// one GoogleMap to getMapAsync callbacks on the main looper once that view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    private val waiting = ArrayList<OnMapReadyCallback>()
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach(::deliver)
        waiting.clear()
    }

    /** Posts [callback] with this fragment's map once the fragment's view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // There is no main-thread check here, while the real getMapAsync throws
        // IllegalStateException when it is called off the main thread.
        if (view != null) deliver(callback) else waiting.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        handler.post { callback.onMapReady(map ?: GoogleMap(this).also { map = it }) }
    }
}
