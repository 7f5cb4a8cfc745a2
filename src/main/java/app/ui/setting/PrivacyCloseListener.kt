/*
 * Finishes the held PrivacyActivity when clicked; the view argument is never read, so any view
 * works.
 */
package app.ui.setting

import android.view.View
import com.symetro.passenger.ui.setting.PrivacyActivity

/**
 * 關閉個資使用條款
 */
class PrivacyCloseListener(val activity: PrivacyActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
