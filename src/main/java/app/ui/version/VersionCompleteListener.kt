package app.ui.version

import com.symetro.passenger.ui.version.VersionActivity
import g.g.a.e.a.a.c
import g.g.a.e.a.a.u

class VersionCompleteListener<ResultT>(private val activity: VersionActivity) : g.g.a.e.a.h.b<ResultT> {
    override fun a(result: ResultT) {
        val appUpdateInfo = result as g.g.a.e.a.a.a
        // 2: an update is available; 1: immediate update flow
        if ((appUpdateInfo as u).c == 2) {
            try {
                if (appUpdateInfo.a(c.a(1)) != null) {
                    activity.updateManager.d(appUpdateInfo, 1, activity, 1)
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
