// Stand-in for the taxi company's backend (not the real server): the passenger's side of orders and complaints.
package standin.server

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Orders are kept as ClsOrder-shaped JSON maps (keys as the app's @JsonProperty names). */
class Orders(private val srv: Server) {
    val all = LinkedHashMap<String, Obj>()            // TradeNO → order, oldest first
    val complaints = LinkedHashMap<String, Obj>()     // ComplaintID → complaint
    private var seq = 0
    private var complaintSeq = 10000
    private val live = setOf(1, 2, 21, 3)
    private val withDriver = setOf(2, 21, 3)

    fun inProgress(pid: String) = all.values.filter { it["PassengerID"] == pid && it.int("OrderStatus") in live }.reversed()
    fun busyDrivers() = all.values.filter { it.int("OrderStatus") in withDriver }.map { it.str("DriverID") }.toSet()

    fun own(r: Req, tradeNo: String): Obj {
        val o = all[tradeNo] ?: fail("3", "訂單不存在")
        if (o["PassengerID"] != r.me.id) fail("4", "訂單不屬於此帳戶")
        return o
    }

    private fun newTradeNo() = "T" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "%03d".format(++seq % 1000)

    private fun <T> page(list: List<T>, r: Req): List<T> {
        val size = r.i("PageSize", 20).coerceAtLeast(1)
        return list.drop((r.i("PageIndex", 1).coerceAtLeast(1) - 1) * size).take(size)
    }

    /** Start/Mid/End fields → ClsAddress. Error codes base..base+3: no name, bad longitude, bad latitude, outside HK. */
    private fun point(r: Req, prefix: String, base: Int, what: String): Obj {
        val name = r.opt("${prefix}Location").ifEmpty { fail("$base", "${what}名稱為空") }
        val lng = r.opt("${prefix}Longitude").toDoubleOrNull() ?: fail("${base + 1}", "${what}經度無效")
        val lat = r.opt("${prefix}Latitude").toDoubleOrNull() ?: fail("${base + 2}", "${what}緯度無效")
        if (!inHongKong(LatLng(lat, lng))) fail("${base + 3}", "${what}不在服務範圍內")
        return obj("ID" to "", "MemberId" to r.me.id, "Location" to name, "LocationDtl" to r.opt("${prefix}LocationDtl"),
            "IssuerLocation" to r.opt("${prefix}IssuerLocation").ifEmpty { name },
            "Longitude" to lng, "Latitude" to lat, "UpdateDateTime" to now())
    }

    private fun bookMin() = srv.info.setting("BookMinTime").toLongOrNull() ?: 10

    /** Checks a reservation time and returns it as "yyyy-MM-dd HH:mm:ss". */
    private fun reserveTime(s: String, invalid: String, past: String, early: String): String {
        val t = parseTime(s) ?: fail(invalid, "預約時間無效")
        val now = LocalDateTime.now()
        if (t.isBefore(now)) fail(past, "預約時間不可早於現在")
        if (t.isBefore(now.plusMinutes(bookMin()))) fail(early, "預約時間須為${bookMin()}分鐘後")
        if (t.isAfter(now.plusDays(30))) fail(invalid, "預約時間無效")
        return fmt(t)
    }

    /** The fields a new (or resent) order starts with: no driver, no trip, no cancel, no comment. */
    private fun fresh(tradeNo: String, reserve: String) = obj(
        "TradeNO" to tradeNo, "OrderStatus" to 1, "ReserveTime" to reserve,
        "DriverID" to "", "MemberName" to "", "DriverTel" to "", "DriverPlateNO" to "",
        "DriverLongitude" to 0.0, "DriverLatitude" to 0.0, "DriverLogo" to "", "DriverStar" to 0.0,
        "SendOrderTime" to now(), "PickupDate" to reserve.ifEmpty { now() },
        "OnCarTime" to "", "ActualStartLoc" to "", "ActualStartLon" to 0.0, "ActualStartLat" to 0.0,
        "OrderFinishTime" to "", "ActualEndLoc" to "", "ActualEndLon" to 0.0, "ActualEndLat" to 0.0,
        "LastDateTime" to now(), "Canceler" to "", "CancelType" to 0, "CancelResult" to "",
        "IsComment" to false, "ServiceComment" to "", "ServiceStar" to 0, "ComplaintID" to "")

    fun points(o: Obj) = listOf("StartPoint", "MidPoint", "EndPoint").mapNotNull { o.sub(it) }
        .map { LatLng(it.dbl("Latitude"), it.dbl("Longitude")) }

    fun send(r: Req): Any? {
        val start = point(r, "Start", 5, "上車地點")
        val end = point(r, "End", 11, "目的地")
        val mid = if (listOf("Location", "Longitude", "Latitude").any { r.opt("Mid$it").isNotEmpty() }) point(r, "Mid", 29, "途經點") else null
        val orderType = r.i("OrderType", 1)
        val reserve = if (orderType == 1) "" else reserveTime(r.opt("ReserveTime"), "41", "42", "42")
        // RemarkTag is the app's join of the chosen CusRemark values; keep those rows as the order's remarks.
        val tags = r.s("RemarkTag").split(',').map { it.trim() }
        val remarks = srv.info.remarks.filter { it["DicType"] == "CusRemark" && it["DicValue"] in tags }
            .map { LinkedHashMap(it).apply { put("IsSelect", true) } }
        val m = r.me
        val tn = newTradeNo()
        val o = obj("IssueType" to 0, "IssuerNickName" to m.nickName, "OrderType" to orderType,
            "TaxiType" to r.i("TaxiType", 1), "Tunnel" to r.i("Tunnel"), "IssuerTel" to m.tel,
            "StartPoint" to start, "EndPoint" to end, "MidPoint" to mid, "PublishSeq" to 0, "CarType" to r.s("CarType"),
            "PriceSpec" to r.i("PriceSpec"), "Amount" to r.i("Amount"), "Surcharges" to r.i("Surcharges"),
            "MinAmount" to r.i("MinAmount"), "Stations" to r.i("Stations"), "ReturnTrip" to (r.s("ReturnTrip") == "true"),
            "PassengerTel" to m.tel, "PassengerNickName" to m.nickName, "PassengerID" to m.id,
            "RemarkTag" to r.s("RemarkTag"), "remarks" to remarks, "RemarkPayMethod" to r.s("RemarkPayMethod"),
            "OrderRange" to r.i("OrderRange", 99900000), "Remark" to r.s("Remark"))
        o.putAll(fresh(tn, reserve))
        o["Route"] = srv.geo.polyline(points(o))
        all[tn] = o
        return obj("TradeNO" to tn)
    }

    fun resend(r: Req): Any? {
        val old = own(r, r.s("TradeNO"))
        val status = old.int("OrderStatus")
        val close = r.i("CloseOrder") == 1
        if (status in withDriver) fail("5", "此訂單狀態不可重新叫車")
        if (status == 1 && !close) {
            if (old.int("OrderType") != 1) fail("6", "預約訂單不可重新叫車")
            fail("5", "訂單仍在等候司機")
        }
        val orderType = if (r.i("ChangeImmediate") == 1) 1 else old.int("OrderType")
        val reserve = if (orderType == 1) "" else reserveTime(old.str("ReserveTime"), "7", "7", "42")
        if (status == 1) old.putAll(obj("OrderStatus" to 5, "CancelType" to 1, "Canceler" to "passenger",
            "CancelResult" to "重新叫車", "LastDateTime" to now()))
        val tn = newTradeNo()
        val o = LinkedHashMap(old)
        o.putAll(fresh(tn, reserve))
        o["OrderType"] = orderType
        all[tn] = o
        return obj("TradeNO" to tn)
    }

    fun cancel(r: Req): Any? {
        val o = own(r, r.s("TradeNO"))
        if (o.int("OrderStatus") !in setOf(1, 2, 21)) fail("5", "此訂單狀態不可取消")
        val reason = listOf(r.s("CancelResult"), r.s("CancelRemark")).filter { it.isNotEmpty() }.joinToString("；")
        o.putAll(obj("OrderStatus" to 5, "CancelType" to 1, "Canceler" to "passenger", "CancelResult" to reason, "LastDateTime" to now()))
        return obj()
    }

    /** The order's taxi, a quarter of the way nearer its next stop on every call. */
    fun carLocation(r: Req): Any? {
        val o = own(r, r.s("TradeNo"))
        val d = srv.geo.driver(o.str("DriverID"))?.takeIf { o.int("OrderStatus") in withDriver } ?: fail("5", "訂單未有司機")
        val to = o.sub(if (o.int("OrderStatus") == 3) "EndPoint" else "StartPoint")!!
        d.at = LatLng(d.at.lat + (to.dbl("Latitude") - d.at.lat) / 4, d.at.lng + (to.dbl("Longitude") - d.at.lng) / 4)
        o["DriverLatitude"] = d.at.lat
        o["DriverLongitude"] = d.at.lng
        return obj("Latitude" to d.at.lat, "Longitude" to d.at.lng)
    }

    fun list(r: Req): Any? {
        val wanted = r.s("OrderStatus").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        val mine = all.values.filter { it["PassengerID"] == r.me.id && (wanted.isEmpty() || it.int("OrderStatus") in wanted) }.reversed()
        return obj("Count" to mine.size, "Orders" to page(mine, r))
    }

    fun comment(r: Req): Any? {
        val o = all[r.s("TradeNO")]?.takeIf { it["PassengerID"] == r.me.id } ?: fail("3", "訂單不存在")
        if (o.int("OrderStatus") != 4) fail("4", "行程未完成，不可評價")
        if (o["IsComment"] == true) fail("5", "此訂單已評價")
        val star = r.i("Star")
        if (star !in 1..5) fail("2", "評分須為1至5星")
        o.putAll(obj("IsComment" to true, "ServiceStar" to star, "ServiceComment" to r.s("Comment"), "LastDateTime" to now()))
        return obj()
    }

    fun complain(r: Req): Any? {
        val o = own(r, r.s("TradeNO"))
        if (r.s("Comment").isEmpty()) fail("5", "請輸入投訴內容")
        val id = "C${++complaintSeq}"
        complaints[id] = obj("ComplaintID" to id, "TradeNO" to o["TradeNO"], "PassengerID" to r.me.id,
            "ComplaintType" to r.i("ComplaintType"), "Comment" to r.s("Comment"), "CreateDateTime" to now(),
            "Status" to 0, "ProcessResult" to "", "UpdateDateTime" to now())
        o["ComplaintID"] = id
        return obj("ComplaintID" to id)
    }

    /** ClsComplaint: the complaint plus its order's points (as text), plate, taxi type and send time. */
    private fun complaintJson(c: Obj): Obj {
        val o = all[c.str("TradeNO")] ?: obj()
        fun place(k: String) = o.sub(k)?.str("Location") ?: ""
        return obj("ComplaintID" to c["ComplaintID"], "TradeNO" to c["TradeNO"], "Comment" to c["Comment"],
            "CreateDateTime" to c["CreateDateTime"], "Status" to c["Status"], "SendOrderTime" to o.str("SendOrderTime"),
            "StartPoint" to place("StartPoint"), "EndPoint" to place("EndPoint"), "MidPoint" to place("MidPoint"),
            "DriverPlateNO" to o.str("DriverPlateNO"), "TaxiType" to o.int("TaxiType"),
            "ProcessResult" to c["ProcessResult"], "UpdateDateTime" to c["UpdateDateTime"], "ComplaintType" to c["ComplaintType"])
    }

    fun complaintList(r: Req): Any? {
        val mine = complaints.values.filter { it["PassengerID"] == r.me.id }.reversed()
        return obj("Count" to mine.size, "Complaints" to page(mine, r).map(::complaintJson))
    }

    fun complaintDetail(r: Req): Any? {
        val c = complaints[r.s("ComplaintID")] ?: fail("3", "投訴不存在")
        if (c["PassengerID"] != r.me.id) fail("4", "投訴不屬於此帳戶")
        return complaintJson(c)
    }
}
