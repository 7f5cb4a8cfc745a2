package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo

/**
 * Nothing happens unless the field checked below equals 2.
 */
class ResolutionCompleteListener(val activity: MainActivity): OnSuccessListener<AppUpdateInfo> {

    override fun onSuccess(result: AppUpdateInfo) {
        val appUpdateInfo = result
        if (appUpdateInfo.updateAvailability() == 2) {
            // Exceptions from the calls below are only printed; the caller never sees them.
            try {
                val info = appUpdateInfo.isUpdateTypeAllowed(0)
                if (info) {
                    activity.appUpdateManager.registerListener(activity.installListenerLazy.value)
                    activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, activity, 1)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
