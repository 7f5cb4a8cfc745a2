/*
 * Handles a successful Play update-info query. If an update is available and an immediate update
 * is allowed, it starts the in-app immediate update flow with request code 1 through the
 * activity's update manager. In every other case, including an exception thrown while starting
 * that flow, it falls back to the activity's own update dialog.
 */
package app.ui.version

import com.symetro.passenger.ui.version.VersionActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class VersionCompleteListener(private val activity: VersionActivity) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    activity.updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1)
                } else {
                    VersionActivity.showUpdateDialog(activity)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                VersionActivity.showUpdateDialog(activity)
            }
        } else {
            VersionActivity.showUpdateDialog(activity)
        }
    }
}
