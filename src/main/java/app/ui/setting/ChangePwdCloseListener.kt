/*
 * Finishes the held ChangePwdActivity on any click, ignoring which view was clicked.
 */
package app.ui.setting

import android.view.View
import com.symetro.passenger.ui.setting.ChangePwdActivity

class ChangePwdCloseListener(val activity: ChangePwdActivity) : View.OnClickListener
{
    override fun onClick(v: View?)
    {
        activity.finish()
    }
}
