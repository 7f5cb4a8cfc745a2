/*
 * Finishes the held SettingActivity on click, so this listener can close that screen.
 */
package app.ui.setting

import android.view.View
import com.symetro.passenger.ui.setting.SettingActivity

/**
 * 關閉設定
 */
class SettingCloseListener(val activity: SettingActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
