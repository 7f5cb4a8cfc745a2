/*
 * Closes the given SysMessageActivity by calling finish on it whenever the view it is attached to
 * is clicked.
 */
package app.ui.sysmsg

import android.view.View
import com.symetro.passenger.ui.sysmessage.SysMessageActivity

class CloseClickListener(val activity: SysMessageActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
