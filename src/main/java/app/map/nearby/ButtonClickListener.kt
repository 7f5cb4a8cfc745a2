/*
 * Click listener that, whichever view is clicked, calls completeUpdate on the activity's app
 * update manager.
 */
package app.map.nearby

import android.view.View
import com.symetro.passenger.ui.MainActivity

class ButtonClickListener(val activity: MainActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        activity.appUpdateManager.completeUpdate()
    }
}
