package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

/**
 * Any status other than 11 (DOWNLOADED) or 4 (INSTALLED) is ignored.
 */
class InstallStateListener(private val activity: MainActivity) : InstallStateUpdatedListener {

    override fun onStateUpdate(installState: InstallState) {
        val status = installState.installStatus()
        if (status == 11) {
            activity.showUpdateSnackbar()
        } else if (status == 4) {
            activity.appUpdateManager.unregisterListener(this)
        }
    }
}
