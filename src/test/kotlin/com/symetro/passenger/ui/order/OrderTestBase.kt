/*
 * Shared base for the order tests. It drops the one per-process order socket around each test,
 * places orders through the app's own sendOrder request, and moves them on with the test server's
 * driver calls. It also seeds the remark table the screens read and collects local broadcasts into
 * a list that grows as they arrive. The dialog helpers find the last dialog that is still showing,
 * which is where order and socket messages appear.
 */
package com.symetro.passenger.ui.order

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.db.RemarkDao
import app.network.ApiMethods
import app.network.sendOrder
import app.order.socket.OrderSocket
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import com.symetro.passenger.entity.ClsRemark
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Orders placed through the app's own request code, moved on by the stand-in's driver commands. */
abstract class OrderTestBase : AppTest() {
    // The socket is one per process: start each test without the previous test's connection.
    @Before
    fun dropSocket() = OrderSocket.instance.disconnect(true).also { settle(300) }

    /**
     * Disconnecting after each test too stops a live socket from pushing into the next test's
     * broadcasts.
     */
    @After
    fun closeSocket() = OrderSocket.instance.disconnect(true)

    /** A new order of the logged-in member, Central → Pacific Place; returns its TradeNO. */
    fun placeOrder(orderType: Int = 1, reserveTime: String = ""): String = runBlocking {
        // runBlocking makes the test wait for the request. The long argument list fixes the start
        // and end points, with coordinates as strings, and passes orderType and reserveTime
        // through. An empty reserveTime goes with the default type 1.
        val r = ApiMethods.apiCall {
            sendOrder(ApiMethods.getPassengerId(), ApiMethods.getPassengerToken(), sortedMapOf(),
                "中環站", "中環德輔道中", "114.1581", "22.2819", "中環站", null, null, null, null, null,
                "太古廣場", "金鐘金鐘道88號", "114.165", "22.2776", "太古廣場",
                0, orderType, 1, "1", 0, 7, 0, 0, 0, "", reserveTime, false, "", "", 99900000)
        }
        (r.jsonResult as Map<*, *>)["TradeNO"] as String
    }

    /**
     * Calls the server in the order accepted, picked up, finished, which brings an order to its
     * end.
     */
    fun finishedOrder(): String = placeOrder().also { server.accept(it); server.pickup(it); server.finish(it) }

    /** Lets time pass until the app's own order socket is signed in (a push of a type the app ignores reaches it). */
    fun awaitOrderSocket(passengerId: String) {
        // Polls up to 50 times, 200 ms apart (about 10 s), and returns as soon as the push reaches
        // at least one socket. A type-0 push is used because it changes no screen state.
        repeat(50) { if (server.sockets.push(passengerId, 0, emptyMap<String, Any>()) > 0) return; settle(200) }
        fail("the order socket did not sign in")
    }


    /**
     * 60_000L keeps the product a Long, so large minute counts do not overflow Int. For example,
     * 15 gives now plus 900 000 ms in the app's date format.
     */
    fun minutesFromNow(minutes: Int): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + minutes * 60_000L))

    /**
     * first() throws if the server has no order with that TradeNO.
     */
    fun serverOrder(tradeNo: String): Map<String, Any?> = server.listOrders().first { it["TradeNO"] == tradeNo }

    /** The stand-in's service line and cancel reasons, stored as the base-info sync stores them. */
    fun seedRemarks() {
        // Each remark's type and sequence decide where it shows up: ServiceTel gives the service
        // number to call, and the three CusCancelReason entries are ordered 1 to 3.
        fun remark(id: String, type: String, seq: Int, value: String) = ClsRemark(id, value, value, type, seq, "2024-06-01 09:00:00", false, false)
        val dao = RemarkDao(app)
        val db = dao.writableDatabase
        dao.sync(listOf(remark("1101", "ServiceTel", 1, "12345678"), remark("1301", "CusCancelReason", 1, "司機太遠"),
            remark("1302", "CusCancelReason", 2, "等候時間太長"), remark("1303", "CusCancelReason", 3, "行程有變")), db)
        // The database is opened here only for the sync, so it is closed once the sync is done.
        db.close()
    }

    /** Every local broadcast of [action] from now on. */
    fun broadcasts(action: String): List<Intent> = ArrayList<Intent>().also { got ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // Intents are appended in delivery order, which is why the tests can compare status
            // sequences.
            override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
        }, IntentFilter(action))
    }

    /**
     * Returns null when no dialog is showing, so dialogMessage also gives null.
     */
    fun dialogView(): View? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView

    fun dialogMessage(): String? = dialogView()?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()

    /**
     * Throws if no dialog is showing, which fails the test at the tap.
     */
    fun tapDialog(id: Int = R.id.tvConfirm) { dialogView()!!.findViewById<View>(id).performClick() }
}
