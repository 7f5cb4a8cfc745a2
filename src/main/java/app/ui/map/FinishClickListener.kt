/*
 * Click listener that closes the given map activity when the view is tapped.
 */
package app.ui.map

import android.view.View
import com.symetro.passenger.ui.map.LocationMapActivity

/**
 * 完成
 */
class FinishClickListener(private val activity: LocationMapActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.finish()
    }

}
