package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import g.g.a.e.a.a.c
import g.g.a.e.a.a.u

/**
 * Nothing happens unless the field checked below equals 2.
 */
class ResolutionCompleteListener<ResultT>(val activity: MainActivity): g.g.a.e.a.h.b<g.g.a.e.a.a.a> {

    override fun a(result: g.g.a.e.a.a.a) {
        val appUpdateInfo = result as u
        if (appUpdateInfo.c == 2) {
            // Exceptions from the calls below are only printed; the caller never sees them.
            try {
                val info = appUpdateInfo.a(c.a(0))
                if (info != null) {
                    MainActivity.appUpdateManagerOf(activity).c(activity.installListenerLazy.value)
                    activity.updateManager().d(appUpdateInfo, 0, activity, 1)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
