/*
 * Sets the map's bottom padding to the container's measured height; if it runs before that layout
 * is measured, the height and the padding are 0.
 */
package app.ui.map

import android.widget.LinearLayout
import com.symetro.passenger.R
import com.symetro.passenger.ui.map.LocationMapActivity

/**
 * 设置地图padding
 */
class MapPaddingRunnable(private val activity: LocationMapActivity) : Runnable {

    override fun run() {
        val height = activity
            .findViewById<LinearLayout>(R.id.ll_container).measuredHeight
        activity.map?.setPadding(0, 0, 0, height)
    }
}
