/*
 * Handles a failed update-info query by logging the exception and falling back to the activity's
 * update dialog.
 */
package app.ui.version

import com.google.android.gms.tasks.OnFailureListener
import com.symetro.passenger.ui.version.VersionActivity

class VersionFailureListener(private val activity: VersionActivity) : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
        VersionActivity.showUpdateDialog(activity)
    }
}
