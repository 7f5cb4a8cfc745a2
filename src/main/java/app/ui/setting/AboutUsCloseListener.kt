/*
 * Finishes the held AboutUsActivity whenever the view this listener is attached to gets clicked.
 */
package app.ui.setting

import android.view.View
import com.symetro.passenger.ui.setting.AboutUsActivity

/**
 * 點X關閉
 */
class AboutUsCloseListener( val activity: AboutUsActivity) : View.OnClickListener
{
    override fun onClick(v: View?) {
        activity.finish()
    }
}
