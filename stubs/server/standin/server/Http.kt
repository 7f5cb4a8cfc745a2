// Stand-in for the taxi company's backend (not the real server): HTTP plumbing, JSON helpers, routing.
package standin.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets.ISO_8859_1
import kotlin.text.Charsets.UTF_8

val mapper = ObjectMapper()
typealias Obj = MutableMap<String, Any?>

fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)
fun Obj.str(k: String) = this[k]?.toString() ?: ""
fun Obj.int(k: String) = (this[k] as? Number)?.toInt() ?: 0
fun Obj.dbl(k: String) = (this[k] as? Number)?.toDouble() ?: 0.0
@Suppress("UNCHECKED_CAST")
fun Obj.sub(k: String) = this[k] as Obj?

private val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun fmt(t: LocalDateTime): String = t.format(FMT)
fun now(): String = fmt(LocalDateTime.now())

/** Accepts "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" (the app's date picker), '/' or 'T' separators. */
fun parseTime(s: String): LocalDateTime? {
    val t = s.trim().replace('/', '-').replace('T', ' ')
    for (p in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
        try { return LocalDateTime.parse(t, DateTimeFormatter.ofPattern(p)) } catch (e: Exception) { }
    }
    return null
}

fun log(msg: String) = println("[${now()}] $msg")

/** A refused call: Status (default "0") and ErrorCode go to the envelope. */
class ApiError(val code: String, msg: String, val status: String = "0") : Exception(msg)
fun fail(code: String, msg: String): Nothing = throw ApiError(code, msg)

class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

/** One API call: its form fields, uploaded files and (after the token check) the member. */
class Req(val p: Map<String, String>, val files: Map<String, Upload> = emptyMap()) {
    var member: Member? = null
    val me: Member get() = member!!
    fun s(k: String) = p[k]?.trim() ?: ""
    /** An optional field: absent, empty and "null" all mean "not given". */
    fun opt(k: String) = s(k).takeUnless { it == "null" } ?: ""
    fun i(k: String, def: Int = 0) = s(k).toIntOrNull() ?: def
}

fun parseForm(text: String, into: MutableMap<String, String>) {
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val k = pair.substringBefore('=')
        val v = if ('=' in pair) pair.substringAfter('=') else ""
        into[URLDecoder.decode(k, UTF_8)] = URLDecoder.decode(v, UTF_8)
    }
}

fun parseMultipart(body: ByteArray, contentType: String, fields: MutableMap<String, String>, files: MutableMap<String, Upload>) {
    val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
    if (boundary.isEmpty()) return
    // ISO-8859-1 maps bytes 1:1 to chars, so binary parts survive the split.
    for (part in String(body, ISO_8859_1).split("--$boundary")) {
        val headEnd = part.indexOf("\r\n\r\n")
        if (headEnd < 0) continue
        val head = part.substring(0, headEnd)
        val name = Regex("""[;\s]name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: continue
        val bytes = part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(ISO_8859_1)
        val fileName = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
        if (fileName == null) fields[name] = String(bytes, UTF_8)
        else files[name] = Upload(fileName, Regex("""(?i)content-type:\s*(\S+)""").find(head)?.groupValues?.get(1) ?: "application/octet-stream", bytes)
    }
}

fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    ex.close()
}

fun replyJson(ex: HttpExchange, code: Int, value: Any?) =
    reply(ex, code, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value), "application/json; charset=utf-8")

/** Routes every request of the HTTP port. */
class Http(private val srv: Server) {
    /** Calls made before login or without a member: no token check. */
    private val open = setOf("SendVerificationCode", "Register", "PassengerLogin", "ForgotPassword", "GetBaseInfo", "CheckAppVersion")

    private val api: Map<String, (Req) -> Any?> = mapOf(
        "CheckAppVersion" to srv.info::checkVersion,
        "GetBaseInfo" to srv.info::baseInfo,
        "geocoding" to { r -> srv.geo.geocode(r.s("latlng")) },
        "PassengerLogin" to srv.members::login,
        "Register" to srv.members::register,
        "Logout" to srv.members::logout,
        "SendVerificationCode" to srv.members::sendCode,
        "EditBindTel" to srv.members::editBindTel,
        "GetPassengerData" to { r -> srv.members.userJson(r.me) },
        "PassengerUploadPicture" to srv.info::upload,
        "UpdatePassword" to srv.members::updatePassword,
        "ForgotPassword" to srv.members::forgotPassword,
        "EditPassengerData" to srv.members::editData,
        "UpdateDeviceToken" to { r -> r.me.deviceToken = r.s("Device_Token"); obj() },
        "GetInformationMessage" to srv.info::messages,
        "GetInfoMsgDetail" to srv.info::messageDetail,
        "NearbyCar" to { r -> srv.geo.nearby(r.s("Latitude"), r.s("Longitude"), srv.orders.busyDrivers()) },
        "directions" to { r -> srv.geo.directions(r.s("origin"), r.s("destination"), r.opt("waypoints")) },
        "SendOrder" to srv.orders::send,
        "ResendOrder" to srv.orders::resend,
        "CancelOrder" to srv.orders::cancel,
        "GetOrderCarLocation" to srv.orders::carLocation,
        "GetOrderList" to srv.orders::list,
        "GetOrderDetail" to { r -> srv.orders.own(r, r.s("TradeNO")) },
        "OrderComment" to srv.orders::comment,
        "OrderComplaint" to srv.orders::complain,
        "GetComplaintList" to srv.orders::complaintList,
        "GetComplaintDetail" to srv.orders::complaintDetail,
    )

    fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val fields = LinkedHashMap<String, String>()
            val files = HashMap<String, Upload>()
            ex.requestURI.rawQuery?.let { parseForm(it, fields) }
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            if (type.startsWith("multipart/", true)) parseMultipart(body, type, fields, files)
            else if (body.isNotEmpty()) parseForm(String(body, UTF_8), fields)
            when {
                path.startsWith("/Passenger/") && ex.requestMethod == "POST" ->
                    callApi(ex, path.removePrefix("/Passenger/"), Req(fields, files))
                path.startsWith("/admin/") -> srv.admin.handle(ex, path.removePrefix("/admin/"), fields)
                path.equals("/GetImage.aspx", true) -> {
                    log("GET $path type=${fields["type"]} name=${fields["name"]}")
                    val (bytes, mime) = srv.info.image(fields["type"] ?: "", fields["name"] ?: "")
                    reply(ex, 200, bytes, mime)
                }
                path.startsWith("/html/") -> {
                    log("GET $path")
                    val page = srv.info.html(path.removePrefix("/html/"))
                    if (page == null) reply(ex, 404, "not found".toByteArray(), "text/plain")
                    else reply(ex, 200, page.toByteArray(UTF_8), "text/html; charset=utf-8")
                }
                else -> { log("${ex.requestMethod} $path -> 404"); reply(ex, 404, "not found".toByteArray(), "text/plain") }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            try { reply(ex, 500, (e.toString()).toByteArray(), "text/plain") } catch (ignored: Exception) { }
        }
    }

    private fun callApi(ex: HttpExchange, name: String, r: Req) {
        val fn = api[name]
        if (fn == null) {
            log("POST /Passenger/$name -> 404 (not an endpoint of PassengerApi)")
            return reply(ex, 404, "unknown endpoint".toByteArray(), "text/plain")
        }
        var status = "1"; var code = ""; var msg = ""
        // The state is read and the reply serialised under the one lock, so no other call changes it meanwhile.
        val bytes = synchronized(srv.lock) {
            val result: Any? = try {
                if (name !in open) r.member = srv.members.auth(r.s("Passenger_ID"), r.s("Passenger_Token"))
                fn(r) ?: obj()
            } catch (e: ApiError) {
                status = e.status; code = e.code; msg = e.message ?: ""; obj()
            } catch (e: Exception) {
                e.printStackTrace()
                status = "8888"; msg = "後台替身錯誤：$e"; obj()
            }
            mapper.writeValueAsBytes(obj("Status" to status, "ErrorCode" to code, "ErrorMsg" to msg, "JsonResult" to result))
        }
        val shown = r.p.entries.filter { it.key != "signature" }
            .joinToString(" ") { "${it.key}=${it.value.take(40)}" } + r.files.entries.joinToString("") { " ${it.key}=<${it.value.bytes.size} bytes>" }
        log("POST /Passenger/$name $shown -> Status $status${if (code.isNotEmpty()) " ErrorCode $code" else ""}${if (msg.isNotEmpty()) " ($msg)" else ""}")
        reply(ex, 200, bytes, "application/json; charset=utf-8")
    }
}
