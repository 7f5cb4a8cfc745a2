/*
 * Reports whether the device has an active network and, unless needNoticeUser is false, tells the
 * user with a confirm-only dialog when it does not. Only the network's transport type is checked,
 * so internet reachability is not tested.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.symetro.passenger.R

object NetworkHelper {
    fun isNetworkAvailable(context: Context, needNoticeUser: Boolean = true): Boolean {
        var available = false
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.apply {
            // From Android M on, the active network's capabilities are checked for wifi, cellular,
            // ethernet or VPN; earlier versions accept only wifi or mobile network types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = this.activeNetwork
                val capabilities = this.getNetworkCapabilities(network)
                if (capabilities != null)
                    if (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    )
                        available = true
            } else {
                val network = this.activeNetworkInfo
                if (
                    network != null &&
                    (network.type == ConnectivityManager.TYPE_WIFI
                            || network.type == ConnectivityManager.TYPE_MOBILE)
                )
                    available = true
            }
        }
        // 检测网络
        if (!available && needNoticeUser) {
            val message = context.getString(R.string.please_check_network)
            // The dialog is shown with showCancel false, and the method still returns false at
            // once without waiting for the user.
            AlertHelper.showConfirmDialog(context, "", message, false, context.getString(R.string.confirm), NoOpDialogCallback(), "", null)
        }
        return available
    }

}
