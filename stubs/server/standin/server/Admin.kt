// Stand-in for the taxi company's backend (not the real server): the drivers' side, simulated by
// admin commands (/admin/<command>?trade=<TradeNO>) that update the order and push the socket message,
// and the company's side of complaints (/admin/complaint?id=<ComplaintID>&status=<N>&result=<text>).
package standin.server

import com.sun.net.httpserver.HttpExchange
import kotlin.math.roundToInt

/** What an admin command did: the order afterwards and how many socket connections got the push. */
class AdminResult(val order: Map<String, Any?>, val delivered: Int)

class Admin(private val srv: Server) {
    private fun order(tradeNo: String) = srv.orders.all[tradeNo] ?: throw IllegalArgumentException("no order $tradeNo")

    private fun need(o: Obj, vararg statuses: Int) = check(o.int("OrderStatus") in statuses) {
        "order ${o["TradeNO"]} has OrderStatus ${o["OrderStatus"]}; this command needs ${statuses.joinToString("/")}"
    }

    private fun push(o: Obj, type: Int, message: String): AdminResult {
        val body = obj("TradeNO" to o["TradeNO"])
        if (type == 1072) body["ReserveTime"] = o["ReserveTime"]
        body["Message"] = message
        body["Driver"] = srv.geo.driver(o.str("DriverID"))?.json()
        if (type != 1072) body["OrderStatus"] = o["OrderStatus"]
        return AdminResult(LinkedHashMap(o), srv.sockets.push(o.str("PassengerID"), type, body))
    }

    private fun moveDriver(o: Obj, to: Obj) {
        val d = srv.geo.driver(o.str("DriverID")) ?: return
        d.at = LatLng(to.dbl("Latitude"), to.dbl("Longitude"))
        o["DriverLatitude"] = d.at.lat
        o["DriverLongitude"] = d.at.lng
    }

    /** The app's own estimate (OrderConfirmActivity.drawDirections) over the order's road distance, plus surcharges. */
    private fun fare(o: Obj): Int {
        val m = srv.orders.points(o).zipWithNext { a, b -> srv.geo.roadMetres(a, b) }.sum()
        @Suppress("UNCHECKED_CAST")
        var fare = 24.0 + if ((o["remarks"] as List<Map<String, Any?>>).any { it["DicID"] == "1003" }) 5 else 0
        if (m > 2000) {
            val rest = m - 2000
            fare += if (rest <= 6411.764705882353) rest / 200 * 1.7 + (if (rest % 200 > 0) 1.7 else 0.0)
            else (rest - 6411.764705882353) / 200 * 1.2 + 6411.764705882353 / 200 * 1.7
        }
        return (fare + o.int("Surcharges")).roundToInt()
    }

    /** Nearest free driver to the start point (of the order's taxi type if one is free) takes the order → 21, push 108. */
    fun accept(tradeNo: String) = synchronized(srv.lock) {
        val o = order(tradeNo)
        need(o, 1)
        val start = o.sub("StartPoint")!!
        val d = srv.geo.nearestFree(LatLng(start.dbl("Latitude"), start.dbl("Longitude")), o.int("TaxiType"), srv.orders.busyDrivers())
            ?: throw IllegalStateException("no free driver")
        o.putAll(obj("DriverID" to d.id, "MemberName" to d.name, "DriverTel" to d.tel, "DriverPlateNO" to d.plate,
            "DriverLatitude" to d.at.lat, "DriverLongitude" to d.at.lng, "DriverStar" to d.star,
            "DriverLogo" to "driver_${d.id}.png", "OrderStatus" to 21, "LastDateTime" to now()))
        push(o, 108, "司機${d.name}（${d.plate}）已接單，正前往上車地點")
    }

    /** Passenger on board → 3, push 1051. */
    fun pickup(tradeNo: String) = synchronized(srv.lock) {
        val o = order(tradeNo)
        need(o, 2, 21)
        val start = o.sub("StartPoint")!!
        moveDriver(o, start)
        o.putAll(obj("OrderStatus" to 3, "OnCarTime" to now(), "ActualStartLoc" to start["Location"],
            "ActualStartLon" to start["Longitude"], "ActualStartLat" to start["Latitude"], "LastDateTime" to now()))
        push(o, 1051, "乘客已上車，行程開始")
    }

    /** Trip over → 4 with OrderFinishTime and Amount, push 1061. */
    fun finish(tradeNo: String) = synchronized(srv.lock) {
        val o = order(tradeNo)
        need(o, 3)
        val end = o.sub("EndPoint")!!
        moveDriver(o, end)
        o.putAll(obj("OrderStatus" to 4, "OrderFinishTime" to now(), "ActualEndLoc" to end["Location"],
            "ActualEndLon" to end["Longitude"], "ActualEndLat" to end["Latitude"], "Amount" to fare(o), "LastDateTime" to now()))
        push(o, 1061, "行程已完成，車資約 \$${o["Amount"]}，多謝乘搭")
    }

    /** Cancelled by the driver (or by the system when no driver has it) → 5, push 1041. */
    fun cancel(tradeNo: String, cancelType: Int = 2) = synchronized(srv.lock) {
        val o = order(tradeNo)
        need(o, 1, 2, 21, 3)
        val byDriver = o.str("DriverID").isNotEmpty()
        val text = if (byDriver) "司機已取消訂單" else "系統已取消訂單"
        o.putAll(obj("OrderStatus" to 5, "CancelType" to cancelType, "Canceler" to if (byDriver) "driver" else "system",
            "CancelResult" to text, "LastDateTime" to now()))
        push(o, 1041, text)
    }

    /** The reservation has come due and no driver took it: push 1072 (order stays 1 until the app resends or cancels). */
    fun due(tradeNo: String) = synchronized(srv.lock) {
        val o = order(tradeNo)
        need(o, 1)
        push(o, 1072, "您預約${o.str("ReserveTime").ifEmpty { "的訂單" }}的行程暫時未有司機接單")
    }

    /** Any status change → push 1022 carrying the new OrderStatus. */
    fun status(tradeNo: String, value: Int) = synchronized(srv.lock) {
        val o = order(tradeNo)
        o["OrderStatus"] = value
        o["LastDateTime"] = now()
        push(o, 1022, "訂單狀態已更新")
    }

    /** A message about the order, status unchanged → push 111. */
    fun message(tradeNo: String, text: String) = synchronized(srv.lock) { push(order(tradeNo), 111, text) }

    /** The company's side processes a complaint: its Status, ProcessResult and UpdateDateTime. */
    fun complaint(id: String, status: Int, result: String) = synchronized(srv.lock) {
        val c = srv.orders.complaints[id] ?: throw IllegalArgumentException("no complaint $id")
        c.putAll(obj("Status" to status, "ProcessResult" to result, "UpdateDateTime" to now()))
        LinkedHashMap(c)
    }

    fun handle(ex: HttpExchange, cmd: String, p: Map<String, String>) {
        log("${ex.requestMethod} /admin/$cmd $p")
        val trade = p["trade"] ?: ""
        try {
            val out: Any? = when (cmd) {
                "orders" -> synchronized(srv.lock) { mapper.readValue(mapper.writeValueAsString(srv.orders.all.values), List::class.java) }
                "sms" -> obj("tel" to p["tel"], "code" to srv.lastCode(p["tel"] ?: ""))
                "accept" -> accept(trade)
                "pickup" -> pickup(trade)
                "finish" -> finish(trade)
                "cancel" -> cancel(trade, p["type"]?.toIntOrNull() ?: 2)
                "due" -> due(trade)
                "status" -> status(trade, p["value"]?.toIntOrNull() ?: throw IllegalArgumentException("status needs value=N"))
                "message" -> message(trade, p["text"] ?: "")
                "complaint" -> complaint(p["id"] ?: "", p["status"]?.toIntOrNull() ?: throw IllegalArgumentException("complaint needs status=N"), p["result"] ?: "")
                else -> return replyJson(ex, 404, obj("ok" to false, "error" to "unknown command $cmd"))
            }
            replyJson(ex, 200, if (out is AdminResult) obj("ok" to true, "delivered" to out.delivered, "order" to out.order) else out)
        } catch (e: IllegalArgumentException) {
            replyJson(ex, 400, obj("ok" to false, "error" to e.message))
        } catch (e: IllegalStateException) {
            replyJson(ex, 409, obj("ok" to false, "error" to e.message))
        }
    }
}
