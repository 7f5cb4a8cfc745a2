package app.ui.version

import com.symetro.passenger.ui.version.VersionActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo

class VersionCompleteListener(private val activity: VersionActivity) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(result: AppUpdateInfo) {
        val appUpdateInfo = result
        // 2: an update is available; 1: immediate update flow
        if (appUpdateInfo.updateAvailability() == 2) {
            try {
                if (appUpdateInfo.isUpdateTypeAllowed(1)) {
                    activity.updateManager.startUpdateFlowForResult(appUpdateInfo, 1, activity, 1)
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
