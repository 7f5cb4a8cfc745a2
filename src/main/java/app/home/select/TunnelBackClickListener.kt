/*
 * Closes the tunnel selection activity when its back view is clicked.
 */
package app.home.select

import android.view.View
import com.symetro.passenger.ui.home.SelectTunnelActivity

class TunnelBackClickListener(private val activity: SelectTunnelActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
