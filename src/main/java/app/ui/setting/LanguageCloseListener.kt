/*
 * Finishes the held LanguageSettingActivity on every click; the clicked view, possibly null, is
 * ignored.
 */
package app.ui.setting

import android.view.View
import com.symetro.passenger.ui.setting.LanguageSettingActivity

/**
 * 關閉語言切換
 */
class LanguageCloseListener(val activity: LanguageSettingActivity) : View.OnClickListener
{
    override fun onClick(v: View?) {
        activity.finish()
    }
}
