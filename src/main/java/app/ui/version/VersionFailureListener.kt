package app.ui.version

import com.symetro.passenger.ui.version.VersionActivity

class VersionFailureListener(private val activity: VersionActivity) : g.g.a.e.a.h.a {
    override fun b(e: Exception) {
        e.printStackTrace()
        VersionActivity.showUpdateDialog(activity)
    }
}
