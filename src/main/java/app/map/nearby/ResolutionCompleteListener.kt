/*
 * Handles a successful app-update info query. When an update is available and the flexible type is
 * allowed, it registers the activity's install listener and starts a flexible update flow for
 * result with request code 1. Any exception from these calls is printed and dropped.
 */
package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Nothing happens unless an update is available.
 */
class ResolutionCompleteListener(val activity: MainActivity): OnSuccessListener<AppUpdateInfo> {

    override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                val flexibleAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                if (flexibleAllowed) {
                    // The listener is registered before the flow starts so that install state
                    // changes from this flow reach it; reading .value creates the lazy listener on
                    // first use.
                    activity.appUpdateManager.registerListener(activity.installListenerLazy.value)
                    activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 1)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
