/*
 * Two independent helpers: one builds and posts a notification on a given channel, the other
 * fetches the push token. The only state kept between calls is the counter that numbers
 * notifications.
 */
package app.util.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.symetro.passenger.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts the app's notifications on their channels, and fetches the push token.
 */
object NotificationChannels {
    /**
     * The counter lives in memory only, so ids start again at 1 when the process restarts.
     */
    private val nextId = AtomicInteger(1)

    /**
     * The channel is created on first use (Android 8+); each notification gets its own id, so
     * several order or message notices can stand side by side. A tap runs pendingIntent, if any.
     */
    fun showNotification(
        context: Context,
        title: String,
        message: String?,
        pendingIntent: PendingIntent?,
        channelID: String,
        channelName: String,
        channelDescription: String
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.description = channelDescription
            // Creating a channel that already exists is allowed and does not change its
            // importance, so this runs on every notification without error.
            manager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, channelID)
            .setSmallIcon(R.drawable.icon_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
        if (pendingIntent != null) builder.setContentIntent(pendingIntent)
        // getAndIncrement hands out 1, 2, 3 and so on; a notice posted under an id that is still
        // shown replaces it.
        manager.notify(nextId.getAndIncrement(), builder.build())
    }

    /**
     * Hands the push service's token to callback on the main thread; where the push service
     * gives none (no Firebase app, no Play services, a failed fetch), it hands over "".
     */
    fun getPushToken(context: Context, callback: (String) -> Unit) {
        // Posting through a main-thread Handler means the callback never runs inside this call,
        // even when this is invoked from the main thread.
        val main = Handler(Looper.getMainLooper())
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result ?: "" else ""
                main.post { callback(token) }
            }
        } catch (e: IllegalStateException) {
            // FirebaseMessaging.getInstance throws this when no default Firebase app was set up,
            // and that case also ends as an empty token.
            main.post { callback("") }
        }
    }
}
