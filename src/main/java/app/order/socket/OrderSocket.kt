/*
 * Keeps one long-lived order socket per app, then turns pushed order events into stored-order
 * updates, local broadcasts, dialogs and notifications. connect() starts a connect thread that
 * reports back through the handler. Message 1 sends a signed login, message 100 carries received
 * text to split and dispatch, and -1 triggers a reconnect. Three timers share the connection
 * state: a heartbeat every 20 seconds, a 10-second reply deadline, and a 3-second reconnect delay.
 * disconnect() cancels all three and clears the connecting and authPending flags that gate
 * connect().
 */
package app.order.socket

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AlertHelper
import app.util.JsonConverter
import app.util.LoadingController
import app.util.LoginRedirectAction
import app.util.LoginTokenStore
import app.util.NetworkHelper
import app.util.RequestSigner
import app.util.SharedPrefs
import app.util.notification.NotificationChannels
import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsDriver
import com.symetro.passenger.entity.ClsOrder
import com.symetro.passenger.entity.ClsUser
import com.symetro.passenger.network.socket.SocketResponse
import com.symetro.passenger.ui.order.EndTripActivity
import com.symetro.passenger.ui.order.WaitDriverActivity
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.nio.charset.Charset
import java.util.Random
import org.json.JSONObject

/**
 * 訂單推播 Socket：長連線、心跳、斷線重連、訊息分發與 ACK 回覆。
 */
class OrderSocket private constructor() {

    /**
     * The constructor is private, so this lazily built, lock-guarded instance is the only one, and
     * all callers share its timers and flags.
     */
    companion object {
        val instance: OrderSocket by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { OrderSocket() }
    }

    /**
     * Set by disconnect(); while true, a -1 message from the connect thread does not trigger a
     * reconnect.
     */
    private var loggedOut = false
    /**
     * True from the moment a connect thread starts until message 1 or -1 arrives, so connect()
     * cannot start a second thread meanwhile.
     */
    private var connecting = false
    /**
     * Set once the socket is up and the login is sent. It is cleared only by disconnect() or by a
     * -1 message, so it keeps connect() a no-op for as long as the session lasts.
     */
    private var authPending = false
    /**
     * After 20 seconds without a reset, this sends a "0000" heartbeat and starts responseTimer. An
     * echoed "0000" or an "00" login reply cancels that deadline and starts this timer again.
     */
    private var heartbeatTimer: CountDownTimer = object : CountDownTimer(20 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            // With no network there is no point in sending, so it goes straight to the 3-second
            // reconnect cycle.
            if (!NetworkHelper.isNetworkAvailable(context = KTApplication.getInstance(), needNoticeUser = false)) {
                this@OrderSocket.scheduleReconnect()
            } else {
                val cs = Charset.forName("UTF-8")
                SocketClient.instance.send("0000\u0017".toByteArray(cs))
                responseTimer.start()
            }
        }
    }
    /**
     * If no "0000" echo or login reply cancels it within 10 seconds, the connection counts as dead
     * and is rebuilt.
     */
    private var responseTimer: CountDownTimer = object : CountDownTimer(10 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            this@OrderSocket.scheduleReconnect()
        }
    }
    /**
     * This is the only delayed path back into connect(). It runs 3 seconds after
     * scheduleReconnect().
     */
    private var reconnectTimer: CountDownTimer = object : CountDownTimer(3 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            this@OrderSocket.connect()
        }
    }
    /**
     * Replaced on each confirmReserveOrder() call just before the resend task starts. It is
     * internal, so other code in the module can reach it.
     */
    internal var loadingDialog: LoadingController? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the singleton,
     * so every branch below runs on that thread.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(message: Message) {
            // This is declared outside the packet loop and reset at the end of each pass.
            // Otherwise, a packet that fails to parse would reuse the previous packet's response.
            var orderSocketResponse: SocketResponse? = null
            super.handleMessage(message)
            when (message.what) {
                -1 -> {
                    connecting = false
                    authPending = false
                    if (!loggedOut) {
                        scheduleReconnect()
                    }
                }
                100 -> {
                    for (packet in (message.obj as String).split('\u0017')) {
                        if (packet.length > 0) {
                            // A "0000" packet is the heartbeat echo. It clears the reply deadline
                            // and restarts the 20-second wait.
                            if (packet == "0000") {
                                responseTimer.cancel()
                                heartbeatTimer.cancel()
                                heartbeatTimer.start()
                            } else {
                                try {
                                    val remoteJsonMapper = ObjectMapper()
                                    // A packet that is not valid SocketResponse JSON is logged and
                                    // dropped, and no ACK is sent for it.
                                    orderSocketResponse = remoteJsonMapper.readValue(packet, SocketResponse::class.java)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                if (orderSocketResponse != null) {
                                    val msgType = orderSocketResponse.msg_Type
                                    // Msg_Type 1 is the reply to the login sent from message 1.
                                    // Any other type is a server push, which gets an ACK carrying
                                    // its Msg_ID.
                                    if (msgType != 1) {
                                        if (msgType == 108 || msgType == 111 || msgType == 1022 || msgType == 1041 || msgType == 1051 || msgType == 1061) {
                                            // The ACK goes out before the body is parsed, so the
                                            // push is acknowledged even if its Json field fails to
                                            // parse below.
                                            sendAck(orderSocketResponse.msg_ID)
                                            try {
                                                val remoteJsonMapper = ObjectMapper()
                                                val entity: Map<String, Any> =
                                                    remoteJsonMapper.readValue(orderSocketResponse.json as String, StatusMapTypeToken())

                                                // Missing or non-string fields fall back to "", so
                                                // removeOrder and notifyOrderStatus still run with
                                                // an empty trade number.
                                                val tradeNO = entity["TradeNO"] as? String ?: ""
                                                val message2 = entity["Message"] as? String ?: ""
                                                val clsDriver: ClsDriver? = JsonConverter.convertValue(
                                                    entity["Driver"],
                                                    ClsDriver::class.java
                                                )

                                                var orderStatus = 1

                                                // The push type picks the status that is shown and
                                                // broadcast: 1041 gives 5, 1051 gives 3, 111 gives
                                                // 0, 108 gives 21, 1061 gives 4, and 1022 takes the
                                                // body's OrderStatus. Only 1041 and 1061 delete the
                                                // stored order, and only 111 asks for a confirm
                                                // dialog.
                                                if (orderSocketResponse.msg_Type == 1041) {
                                                    removeOrder(tradeNO)
                                                    orderStatus = 5
                                                    notifyOrderStatus(tradeNO, 5, message2, false)
                                                } else if (orderSocketResponse.msg_Type == 1022) {
                                                    // If OrderStatus is absent, toString() yields "null"
                                                    // and toInt() throws. The catch below then skips the
                                                    // refresh broadcast for that packet.
                                                    orderStatus = entity["OrderStatus"].toString().toInt()
                                                    notifyOrderStatus(tradeNO, orderStatus, message2, false)
                                                } else if (orderSocketResponse.msg_Type == 1051) {
                                                    orderStatus = 3
                                                    notifyOrderStatus(tradeNO, 3, message2, false)
                                                } else if (orderSocketResponse.msg_Type == 111) {
                                                    orderStatus = 0
                                                    notifyOrderStatus(tradeNO, 0, message2, true)
                                                } else if (orderSocketResponse.msg_Type == 108) {
                                                    orderStatus = 21
                                                    notifyOrderStatus(tradeNO, 21, message2, false)
                                                } else if (orderSocketResponse.msg_Type == 1061) {
                                                    orderStatus = 4
                                                    removeOrder(tradeNO)
                                                    notifyOrderStatus(tradeNO, 4, message2, false)
                                                }
                                                // Any exception before this point, such as a failed
                                                // body parse, means no refresh broadcast is sent for
                                                // the packet.
                                                val intent = Intent("com.symetro.passenger.refreshorder")
                                                intent.putExtra("para_order_status", orderStatus)
                                                intent.putExtra("para_order", tradeNO)
                                                // The driver is attached only when the Driver field
                                                // converted to a non-null object, so receivers must
                                                // accept a missing extra.
                                                if (clsDriver != null) {
                                                    intent.putExtra(
                                                        "para_order_driver",
                                                        clsDriver as Parcelable
                                                    )
                                                }
                                                LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(intent)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else if (msgType == 1072) {
                                            sendAck(orderSocketResponse.msg_ID)
                                            try {
                                                val remoteJsonMapper = ObjectMapper()
                                                val entity: Map<String, Any> =
                                                    remoteJsonMapper.readValue(orderSocketResponse.json as String, TradeMapTypeToken())

                                                val tradeNO = entity["TradeNO"] as? String ?: ""
                                                val reserveTime = entity["ReserveTime"] as? String ?: ""

                                                val reason = entity["Message"] as? String ?: ""
                                                val clsDriver: ClsDriver? = JsonConverter.convertValue(
                                                    entity["Driver"],
                                                    ClsDriver::class.java
                                                )

                                                val app = KTApplication.getInstance()
                                                val activity = app.getTopActivity()
                                                if (orderSocketResponse.msg_Type == 1072) {
                                                    removeOrder(tradeNO)
                                                    if (app.isInBackground()) {
                                                        // Status 5 is outside the set 0, 1, 2, 3, 21, so the
                                                        // notification opens EndTripActivity.
                                                        showOrderNotification(app, tradeNO, 5, reason)
                                                    }
                                                    if (activity != null) {
                                                        // The runnable is posted only when some activity is
                                                        // on top. Otherwise the only visible effect is the
                                                        // notification above, and only if the app is in the
                                                        // background.
                                                        Handler(Looper.getMainLooper()).post(ReserveOrderRunnable(this@OrderSocket, activity, reason, reserveTime, tradeNO, clsDriver))
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            // Push types with no handler here are still
                                            // acknowledged.
                                            sendAck(orderSocketResponse.msg_ID)
                                        }
                                    } else {
                                        responseTimer.cancel()
                                        // "00" accepts the login and starts heartbeats. "02" ends
                                        // the session. Any other code rebuilds the connection
                                        // after 3 seconds.
                                        val responseCode = orderSocketResponse.code
                                        when (responseCode) {
                                            "00" -> heartbeatTimer.start()
                                            "02" -> {
                                                // disconnect(true) sets loggedOut, so the -1 that
                                                // follows the closed socket does not start a
                                                // reconnect.
                                                disconnect(true)
                                                val topActivity = KTApplication.getInstance().getTopActivity()
                                                if (topActivity != null) {
                                                    OrderSocket.instance.disconnect(true)
                                                    // Clearing the "KT_Keeper_User" prefs removes the
                                                    // saved user. connect() then starts no thread until
                                                    // a user is stored again.
                                                    KTApplication.getInstance().getSharedPreferences("KT_Keeper_User", Context.MODE_PRIVATE).edit().clear().apply()
                                                    val title = topActivity.getString(R.string.logout)
                                                    val message2 = topActivity.getString(R.string.token_invalid)
                                                    val positiveButtonCallback =
                                                        LoginRedirectAction(
                                                            topActivity
                                                        )
                                                    AlertHelper.showConfirmDialog(
                                                        context = topActivity,
                                                        title = title,
                                                        message = message2,
                                                        showCancel = false,
                                                        confirmText = "",
                                                        confirmListener = positiveButtonCallback,
                                                        cancelText = "",
                                                        cancelListener = null
                                                    )
                                                }
                                            }
                                            else -> scheduleReconnect()
                                        }
                                    }
                                }
                            }
                        }
                        orderSocketResponse = null
                    }
                }
                // The socket is up. A login message is sent, and authPending stays true so
                // connect() ignores further calls.
                1 -> {
                    authPending = true
                    connecting = false
                    if (!NetworkHelper.isNetworkAvailable(context = KTApplication.getInstance(), needNoticeUser = false)) {
                        scheduleReconnect()
                    } else {
                        val json = JSONObject()
                        json.put("Json", "")
                        json.put("Msg_Type", 1)
                        json.put("Msg_ID", "")
                        val payload = JSONObject()
                        payload.put("AccessToken", LoginTokenStore.getAccessToken())
                        json.put("Json", payload.toString())
                        val head = JSONObject()
                        head.put("From_ID", LoginTokenStore.getPassengerId())
                        head.put("To_ID", "")
                        head.put("Token", "")
                        json.put("Head", head)
                        // The signature is computed over the full message while Head.Token is
                        // still "". The Head is then rebuilt with the same IDs plus the token, so
                        // the signed text and the sent text differ only in that field.
                        val token = RequestSigner.sign(json.toString())
                        val signedHead = JSONObject()
                        signedHead.put("From_ID", LoginTokenStore.getPassengerId())
                        signedHead.put("To_ID", "")
                        signedHead.put("Token", token)
                        json.put("Head", signedHead)
                        val cs = Charset.forName("UTF-8")
                        SocketClient.instance.send("$json\u0017".toByteArray(cs))
                        // If the Msg_Type 1 reply does not arrive within 10 seconds, responseTimer
                        // forces a reconnect.
                        responseTimer.start()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Only when the network is available is a new LoadingController created and the resend task
     * launched on the main dispatcher. Otherwise the user is told and nothing else happens.
     */
    fun confirmReserveOrder(activity: Activity, tradeNO: String, changeImmediate: Int, driver: ClsDriver?) {
        if (NetworkHelper.isNetworkAvailable(context = activity, needNoticeUser = true)) {
            loadingDialog = LoadingController(activity)
            GlobalScope.launch(Dispatchers.Main) {
                ResendOrderTask(this@OrderSocket, tradeNO, changeImmediate, activity, driver)()
            }
        }
    }

    /**
     * The cancel broadcast always carries status 5, plus the caller's cancel type and the driver
     * when one is given.
     */
    fun sendCancelBroadcast(driver: ClsDriver?, tradeNO: String, cancelType: Int) {
        val intent = Intent("com.symetro.passenger.cancelorder")
        intent.putExtra("para_order_status", 5)
        intent.putExtra("para_order_cancel_type", cancelType)
        intent.putExtra("para_order", tradeNO)
        if (driver != null) {
            intent.putExtra("para_order_driver", driver as Parcelable)
        }
        LocalBroadcastManager.getInstance(KTApplication.getInstance()).sendBroadcast(intent)
    }

    fun connect() {
        // Calls made while a thread is starting or a session is live return at once. Only
        // disconnect() or a -1 message reopens this path.
        if (!connecting && !authPending) {
            reconnectTimer.cancel()
            if (!NetworkHelper.isNetworkAvailable(context = KTApplication.getInstance(), needNoticeUser = false)) {
                scheduleReconnect()
                return
            }
            // loggedOut is cleared before the thread starts, so a failure of this new attempt
            // reconnects again.
            loggedOut = false
            // With no saved user no thread starts, and connecting stays false for a later call.
            val clsUser = SharedPrefs("KT_Keeper_User").get<ClsUser?>(null)
            if (clsUser != null) {
                connecting = true
                val socketClient = SocketClient.instance
                val socketIP = clsUser.socketIP
                val socketPort = clsUser.socketPort
                val connectThread = socketClient.connectThread
                // Any previous connect thread is closed first, so only one thread reports to the
                // handler.
                if (connectThread != null) {
                    socketClient.close()
                }
                socketClient.connectThread = SocketClient.ConnectThread(socketIP, socketPort, handler).apply { start() }
            }
        }
    }

    /**
     * Only the first order whose tradeNO equals the argument is removed. The list is saved back
     * even when nothing matched, and an empty list is saved unchanged.
     */
    fun removeOrder(tradeNO: String?) {
        var clsOrdersClone: ArrayList<ClsOrder> = LoginTokenStore.getOrders()
        var i = 0
        while (true) {
            if (i >= clsOrdersClone.size) {
                break
            } else if (clsOrdersClone.get(i).tradeNO == tradeNO) {
                clsOrdersClone.removeAt(i)
                break
            } else {
                i++
            }
        }
        LoginTokenStore.saveOrders(clsOrdersClone)
    }


    /**
     * The caller's flag decides whether a later -1 message reconnects. All three timers stop, so
     * no pending heartbeat or reconnect fires after the socket is closed.
     */
    fun disconnect(loggedOut: Boolean) {
        this.loggedOut = loggedOut
        reconnectTimer.cancel()
        heartbeatTimer.cancel()
        responseTimer.cancel()
        SocketClient.instance.close()
        connecting = false
        authPending = false
    }

    /**
     * This stops everything, then waits 3 seconds and calls connect(). Because loggedOut ends up
     * true, a -1 from the closed socket does not schedule a second reconnect.
     */
    fun scheduleReconnect() {
        disconnect(true)
        reconnectTimer.start()
    }

    /**
     * The ACK uses Msg_Type 100 and the pushed Msg_ID. It is signed the same way as the login: a
     * signature over the text with an empty Token, then the Head is replaced. With no network, a
     * reconnect is scheduled and the ACK is not sent.
     */
    fun sendAck(messageId: String) {
        if (!NetworkHelper.isNetworkAvailable(context = KTApplication.getInstance(), needNoticeUser = false)) {
            scheduleReconnect()
            return
        }
        val json = JSONObject()
        json.put("Msg_Type", 100)
        json.put("Msg_ID", messageId)
        val head = JSONObject()
        head.put("From_ID", LoginTokenStore.getPassengerId())
        head.put("Token", "")
        json.put("Head", head)
        val token = RequestSigner.sign(json.toString())
        val signedHead = JSONObject()
        signedHead.put("From_ID", LoginTokenStore.getPassengerId())
        signedHead.put("Token", token)
        json.put("Head", signedHead)
        val cs = Charset.forName("UTF-8")
        SocketClient.instance.send("$json\u0017".toByteArray(cs))
    }

    /**
     * In the background this always notifies. In the foreground it notifies unless
     * WaitDriverActivity shows this very trade, and then only a confirm push (111) shows a dialog.
     * If the app is in the foreground with no top activity, nothing is shown.
     */
    fun notifyOrderStatus(tradeNO: String, orderStatus: Int, message: String, confirm: Boolean) {
        val app = KTApplication.getInstance()
        val topActivity = app.getTopActivity()

        if (!app.isInBackground()) {
            if (topActivity != null) {
                if (topActivity is WaitDriverActivity) {
                    if (tradeNO == topActivity.tradeNO) {
                        if (confirm) {
                            AlertHelper.showConfirmDialog(
                                context = topActivity,
                                title = "",
                                message = message,
                                showCancel = false,
                                confirmText = "",
                                confirmListener = null,
                                cancelText = "",
                                cancelListener = null
                            )
                        }
                    } else {
                        showOrderNotification(app, tradeNO, orderStatus, message)
                    }
                } else {
                    showOrderNotification(app, tradeNO, orderStatus, message)
                }
            }
        } else {
            showOrderNotification(app, tradeNO, orderStatus, message)
        }
    }

    fun showOrderNotification(context: Context, tradeNO: String?, orderStatus: Int, message: String?) {
        val intent: Intent
        // Statuses 0, 1, 2, 3 and 21 open WaitDriverActivity, and every other status opens
        // EndTripActivity. For example, 4 from a 1061 push goes to the trip-end screen.
        if (orderStatus == 0 || orderStatus == 1 || orderStatus == 2 || orderStatus == 3 || orderStatus == 21) {
            intent = Intent(context, WaitDriverActivity::class.java)
        } else {
            intent = Intent(context, EndTripActivity::class.java)
        }
        intent.putExtra("para_order_detail", tradeNO)
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        NotificationChannels.showNotification(
            context,
            context.getString(R.string.notification_order),
            message,
            pendingIntent = pendingIntent,
            channelID = "Channel_Order",
            channelName = "訂單通知",
            channelDescription = "關於訂單狀態變更的通知"
        )
    }
}
