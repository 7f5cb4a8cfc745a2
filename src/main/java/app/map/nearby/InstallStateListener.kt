package app.map.nearby

import com.symetro.passenger.ui.MainActivity
import g.g.a.e.a.d.a
import g.g.a.e.a.d.b
import g.g.a.e.a.d.c

/**
 * Any status other than 11 or 4 is ignored; the cast to c throws if another state type arrives.
 */
class InstallStateListener(private val activity: InstallHost) : b<a> {

    override fun a(installState: a) {
        val status = (installState as c).a
        if (status == 11) {
            MainActivity.showUpdateSnackbar(activity.activity)
        } else if (status == 4) {
            MainActivity.appUpdateManagerOf(activity.activity).e(this)
        }
    }
}
