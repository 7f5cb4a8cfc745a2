/*
 * On click, reports RESULT_OK to the caller of the ads web activity and then finishes it.
 */
package app.ui.ads

import android.app.Activity
import android.view.View
import com.symetro.passenger.ui.loading.AdsWebActivity

class AdsCloseListener(private val activity: AdsWebActivity) : View.OnClickListener{
    override fun onClick(v: View?) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
