package com.symetro.passenger.ui.order

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.network.ApiMethods
import app.network.sendOrder
import app.order.socket.OrderSocket
import com.symetro.passenger.AppTest
import com.symetro.passenger.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowDialog

/** Orders placed through the app's own request code, moved on by the stand-in's driver commands. */
abstract class TripTestBase : AppTest() {
    /** A new order of the logged-in member, Central → Pacific Place; returns its TradeNO. */
    fun placeOrder(orderType: Int = 1, reserveTime: String = ""): String = runBlocking {
        val r = ApiMethods.apiCall {
            sendOrder(ApiMethods.getPassengerId(), ApiMethods.getPassengerToken(), sortedMapOf(),
                "中環站", "中環德輔道中", "114.1581", "22.2819", "中環站", null, null, null, null, null,
                "太古廣場", "金鐘金鐘道88號", "114.165", "22.2776", "太古廣場",
                0, orderType, 1, "1", 0, 7, 0, 0, 0, "", reserveTime, false, "", "", 99900000)
        }
        (r.jsonResult as Map<*, *>)["TradeNO"] as String
    }

    fun finishedOrder(): String = placeOrder().also { server.accept(it); server.pickup(it); server.finish(it) }

    fun serverOrder(tradeNo: String) = server.listOrders().first { it["TradeNO"] == tradeNo }

    /** Lets time pass until the app's own order socket is signed in (a push of a type the app ignores reaches it). */
    fun awaitOrderSocket(passengerId: String) {
        repeat(50) { if (server.sockets.push(passengerId, 0, emptyMap<String, Any>()) > 0) return; settle(200) }
        fail("the order socket did not sign in")
    }

    @After
    fun closeOrderSocket() = OrderSocket.instance.disconnect(true)

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()

    fun tapDialog(id: Int = R.id.tvConfirm) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }
}
