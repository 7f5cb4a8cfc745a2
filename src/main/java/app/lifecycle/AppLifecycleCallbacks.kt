/*
 * Tracks which activities exist and how many are started, keeping both in the shared KTApplication
 * state. Creation adds an activity to activityList and destruction removes it. Start and stop move
 * startedActivityCount up and down. When an activity starts while no other is started, the order
 * socket is connected if a stored user exists.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.order.socket.OrderSocket
import app.util.SharedPrefs
import com.symetro.passenger.KTApplication
import com.symetro.passenger.entity.ClsUser

class AppLifecycleCallbacks(val app: KTApplication) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        app.activityList.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        app.activityList.remove(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        app.startedActivityCount++
        if (app.startedActivityCount == 1) {
            if (app.activityList.isNotEmpty()) {
                if (SharedPrefs("KT_Keeper_User").get<ClsUser?>(null) != null) {
                    OrderSocket.instance.connect()
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        app.startedActivityCount--
    }
}
