/*
 * Reacts to Play Core in-app update progress: a finished download asks the activity to show its
 * update snackbar, and a finished install removes this listener.
 */
package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

/**
 * Any status other than DOWNLOADED or INSTALLED is ignored.
 */
class InstallStateListener(private val activity: MainActivity) : InstallStateUpdatedListener {

    override fun onStateUpdate(installState: InstallState) {
        val status = installState.installStatus()
        if (status == InstallStatus.DOWNLOADED) {
            activity.showUpdateSnackbar()
        } else if (status == InstallStatus.INSTALLED) {
            // Unregistering here ends the callbacks once the update is installed, since nothing
            // further needs handling.
            activity.appUpdateManager.unregisterListener(this)
        }
    }
}
