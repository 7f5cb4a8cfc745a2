// Stand-in for the taxi company's backend (not the real server): base data (remarks, settings, ads),
// information messages, app version, pictures and the two HTML pages.
package standin.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class Info(private val srv: Server) {
    private val seeded = "2024-06-01 09:00:00"

    private fun remark(id: String, type: String, seq: Int, value: String, text: String = value) = obj(
        "DicID" to id, "DicValue" to value, "DicText" to text, "DicType" to type, "Seq" to seq,
        "Update_Date" to seeded, "IsDelete" to false, "IsSelect" to false)

    /** ClsRemark rows of every DicType the app reads. CusRemark 1003 is the one the app's fare estimate adds $5 for. */
    val remarks: List<Obj> = listOf(
        remark("1101", "ServiceTel", 1, "12345678", "客戶服務熱線"),
        remark("1201", "CusLossTel", 1, "87654321", "失物熱線"),
        remark("1301", "CusCancelReason", 1, "司機太遠"),
        remark("1302", "CusCancelReason", 2, "等候時間太長"),
        remark("1303", "CusCancelReason", 3, "行程有變"),
        remark("1304", "CusCancelReason", 4, "已找到其他交通工具"),
        remark("1001", "CusRemark", 1, "攜帶寵物"),
        remark("1002", "CusRemark", 2, "輪椅"),
        remark("1003", "CusRemark", 3, "大件行李"),
        remark("1004", "CusRemark", 4, "需要兒童座椅"),
        remark("1401", "PayMethod", 1, "現金"),
        remark("1402", "PayMethod", 2, "八達通"),
        remark("1403", "PayMethod", 3, "信用卡"),
        remark("1501", "OrderRange", 1, "1000", "1公里內"),
        remark("1502", "OrderRange", 2, "3000", "3公里內"),
        remark("1503", "OrderRange", 3, "5000", "5公里內"))

    val settings: List<Obj> = listOf(obj("SysID" to "BookMinTime", "SettingValue" to "10", "Update_Date" to seeded, "IsDelete" to false))

    private fun ad(id: String, seq: Int, remark: String, url: String = "") = obj("AdID" to id, "AppID" to "Passenger", "Pic" to "ad_$id.png",
        "PicHeight" to 640.0, "PicWidth" to 360.0, "Seq" to seq, "Remark" to remark, "Url" to url, "IsDelete" to false,
        "IsLoad" to 0, "Update_Date" to seeded)

    /** The first links to a page of the stand-in's, the second to nothing. */
    val ads: List<Obj> = listOf(ad("1", 1, "預約叫車 準時接載", "http://127.0.0.1:${srv.httpPort}/html/Ad1.html"), ad("2", 2, "八達通付款 方便快捷"))

    fun setting(id: String) = settings.find { it["SysID"] == id }?.str("SettingValue") ?: ""

    private fun msg(type: Int, id: String, hoursAgo: Long, title: String, content: String,
                    location: String = "", lat: Double = 0.0, lng: Double = 0.0, pic: String = "") = obj(
        "ID" to id, "Title" to title, "ReleaseTime" to fmt(LocalDateTime.now().minusHours(hoursAgo)), "Content" to content,
        "Location" to location, "Latitude" to lat, "Longitude" to lng, "Pic" to pic, "InformationType" to type)

    /** InformationType 1 = system, 2 = traffic; newest first. */
    private val messages: List<Obj> = listOf(
        msg(1, "101", 2, "系統維護通知", "本服務將於本週日凌晨二時至四時進行系統維護，期間叫車服務可能短暫受影響，不便之處，敬請原諒。"),
        msg(1, "102", 30, "新增預約叫車功能", "現可預約最多七日內的的士，預約時間須為出發前最少十分鐘。"),
        msg(1, "103", 80, "八達通付款現已推出", "乘客現可於下單時選擇以八達通付款，請於上車前確認付款方式。"),
        msg(2, "201", 1, "紅磡海底隧道交通擠塞", "紅磡海底隧道九龍入口交通擠塞，駕駛人士請改用其他隧道。",
            "紅磡海底隧道九龍入口", 22.3030, 114.1806, "traffic_201.jpg"),
        msg(2, "202", 5, "彌敦道部分行車線封閉", "因道路工程，旺角彌敦道北行部分行車線封閉，車輛慢駛。",
            "旺角彌敦道", 22.3193, 114.1694, "traffic_202.jpg"),
        msg(2, "203", 26, "吐露港公路交通意外", "吐露港公路往沙田方向發生交通意外，一條行車線暫時封閉。",
            "大埔吐露港公路", 22.4245, 114.2086, "traffic_203.jpg"))

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val placeholders = ConcurrentHashMap<String, ByteArray>()

    @Suppress("UNUSED_PARAMETER")
    fun checkVersion(r: Req): Any? = obj("Version" to "1.0.0", "ForceUpdate" to false)

    /** Rows whose Update_Date is later than the app's last sync time (empty or unreadable = all). */
    fun baseInfo(r: Req): Any? {
        fun newer(rows: List<Obj>, since: String): List<Obj> {
            val t = parseTime(since) ?: return rows
            return rows.filter { parseTime(it.str("Update_Date"))?.isAfter(t) ?: true }
        }
        return obj("Ads" to newer(ads, r.s("AD_UpdateDateTime")),
            "Remarks" to newer(remarks, r.s("Remark_UpdateDateTime")),
            "SysSettings" to newer(settings, r.s("Remark_UpdateDateTime")))
    }

    fun messages(r: Req): Any? {
        val list = messages.filter { it.int("InformationType") == r.i("InformationType", 1) }
        val size = r.i("PageSize", 20).coerceAtLeast(1)
        return obj("Count" to list.size, "Informations" to list.drop((r.i("PageIndex", 1).coerceAtLeast(1) - 1) * size).take(size))
    }

    fun messageDetail(r: Req): Any? {
        val type = r.i("InformationType", 1)
        return messages.find { it.str("ID") == r.s("InformationID") && it.int("InformationType") == type }
            ?: if (type == 2) fail("4", "交通消息不存在") else fail("3", "系統消息不存在")
    }

    fun upload(r: Req): Any? {
        val f = r.files["File"] ?: r.files.values.firstOrNull() ?: fail("2", "未有上傳檔案")
        val name = "${r.me.id}_${System.currentTimeMillis()}.${if ("png" in f.contentType) "png" else "jpg"}"
        uploads[name] = f
        return obj("FileName" to name)
    }

    /** GetImage.aspx: the uploaded file of that name, else a solid-colour placeholder PNG per type. */
    fun image(type: String, name: String): Pair<ByteArray, String> {
        uploads[name]?.let { return it.bytes to (if (name.endsWith(".png")) "image/png" else "image/jpeg") }
        return placeholders.getOrPut(type.lowercase()) {
            val (w, h, rgb) = when (type.lowercase()) {
                "pic" -> Triple(160, 160, 0x8FA8C8)
                "adlogo" -> Triple(360, 640, 0xF5A623)
                "trafficinfologo" -> Triple(500, 300, 0x4CAF50)
                else -> Triple(200, 200, 0xBDBDBD)
            }
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, rgb)
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        } to "image/png"
    }

    fun html(name: String): String? {
        val title = mapOf("Privacy.html" to "私隱政策", "UserProtocol.html" to "用戶協議", "Ad1.html" to "預約叫車 準時接載")[name] ?: return null
        return """<!DOCTYPE html>
<html lang="zh-HK"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>$title</title></head>
<body><h1>$title</h1>
<p>此頁為後台替身伺服器（stand-in）提供的佔位頁面，並非的士公司正式的$title。</p>
<p>正式內容須由營運方提供。</p></body></html>
"""
    }
}
