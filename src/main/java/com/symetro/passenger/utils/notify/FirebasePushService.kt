/*
 * Turns Firebase data messages into local notifications and, on token refresh, saves and
 * broadcasts the device token. A message is dropped if it has expired or if its passenger does not
 * match the login. Passenger messages go to the order channel, except types 301 and 401, which use
 * the system and traffic channels and also broadcast a refresh to open screens. Messages without a
 * passenger go to a general channel. Whether any activity is alive decides what a tap on the
 * notification opens.
 */
package com.symetro.passenger.utils.notify

import android.app.PendingIntent
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.LoginTokenStore
import app.util.SharedPrefs
import app.util.notification.NotificationChannels
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.ui.sysmessage.SysMessageDetailActivity
import com.symetro.passenger.ui.version.VersionActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

class FirebasePushService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val passengerID = data["PassengerID"] ?: ""
        val msgType = data["Msg_Type"] ?: "0"
        val msg = data["Message"] ?: ""
        val annID = data["AnnounceID"] ?: ""
        val infoID = data["InfoID"] ?: ""
        val validTime = data["ExpireTime"] ?: ""
        var intent: Intent?
        var broadcastIntent: Intent?

        if (validTime.isNotEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val validDate = sdf.parse(validTime)

            if (validDate != null && validDate.time < Date().time) {
                return
            }
        }

        if (passengerID.isNotEmpty()
            && (LoginTokenStore.getAccessToken().isEmpty()
                    || passengerID != LoginTokenStore.getPassengerId()
                    || msgType == "0")
        ) { //有乘客ID時，未登入、乘客ID不符或訊息類型為0都不顯示通知
            return
        }

        var notifyIntent: PendingIntent? = null
        var channelID = ""
        var channelName = ""
        var channelDiscription = ""
        var title = ""

        // Passenger messages get here only when logged in as that passenger with a type other than
        // 0. Because of the defaults, any other type, for example 201, becomes an order
        // notification.
        if (passengerID.isNotEmpty()) {
            channelID = "Channel_Order"
            channelName = "訂單通知"
            channelDiscription = "關於訂單狀態變更的通知"
            title = getString(R.string.notification)

            // With a live activity, a tap on a 301 or 401 message opens the message detail screen.
            // Every other type gets no tap intent, so notifyIntent stays null.
            if (KTApplication.getInstance().activityList.size > 0) {
                when (msgType) {
                    "301" -> { //系統資訊
                        channelID = "Channel_Sys"
                        channelName = "系統資訊通知"
                        channelDiscription = "關於系統資訊的通知"
                        title = getString(R.string.sys_message)
                        broadcastIntent = Intent("com.symetro.passenger.refressysmsg")
                        broadcastIntent.putExtra("para_sys_info_id", annID)
                        intent = Intent(this, SysMessageDetailActivity::class.java)
                        intent.putExtra("para_sys_info_id", annID)
                        intent.putExtra("para_sys_info_type", 1)
                    }

                    "401" -> { //交通公告
                        channelID = "Channel_Traffic"
                        channelName = "交通消息通知"
                        channelDiscription = "關於交通消息的通知"
                        title = getString(R.string.notification_traffic)
                        broadcastIntent = Intent("com.symetro.passenger.refrestrafficmsg")
                        broadcastIntent.putExtra("para_sys_info_id", infoID)
                        intent = Intent(this, SysMessageDetailActivity::class.java)
                        intent.putExtra("para_sys_info_id", infoID)
                        intent.putExtra("para_sys_info_type", 2)
                    }

                    else -> {
                        broadcastIntent = null
                        intent = null
                    }
                }

                // The refresh broadcast goes out before the notification is posted, so screens
                // already open can update their lists.
                if (broadcastIntent != null) {
                    //發廣播讓已開啟的頁面刷新系統或交通訊息
                    LocalBroadcastManager.getInstance(KTApplication.getInstance())
                        .sendBroadcast(broadcastIntent)
                }
            } else {
                // With no live activity, a tap reopens VersionActivity. CLEAR_TOP together with
                // SINGLE_TOP reuses an existing instance instead of stacking a new one.
                intent = Intent(this, VersionActivity::class.java)
                intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            if (intent != null) {
                // A random request code keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT
                // does not overwrite the extras of an earlier notification built from an equal
                // intent.
                notifyIntent = PendingIntent.getActivity(
                    this,
                    Random().nextInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            NotificationChannels.showNotification(
                this,
                title,
                msg,
                notifyIntent,
                channelID,
                channelName,
                channelDiscription
            )
        } else {
            // Messages without a passenger get a tap intent only when no activity is alive.
            // Otherwise the notification is shown with a null intent.
            if (KTApplication.getInstance().activityList.size <= 0) {
                intent = Intent(this, VersionActivity::class.java)
                intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                notifyIntent = PendingIntent.getActivity(
                    this,
                    Random().nextInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            channelID = "Channel_Other"
            channelName = "系統通知"
            channelDiscription = "關於系統公告的通知"
            title = getString(R.string.notification)
            NotificationChannels.showNotification(
                this,
                title,
                msg,
                notifyIntent,
                channelID,
                channelName,
                channelDiscription
            )
        }
    }
    override fun onNewToken(token: String) {
        // The token is saved before the broadcast, so a later read of the NOTIFY_TOKEN store
        // matches the value that was sent.
        SharedPrefs("NOTIFY_TOKEN").put(token)
        val intent = Intent("com.symetro.passenger.upload_token")
        intent.putExtra("para_device_token", token)
        LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(intent)
    }
}
