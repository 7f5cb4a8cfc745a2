// Stand-in for the taxi company's backend (not the real server): passengers, SMS codes, passwords.
package standin.server

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class Member(val id: String, var tel: String, var nickName: String, var gender: String, var password: String) {
    var logo = ""
    var email = ""
    var token = ""          // AccessToken of the current login; "" when logged out
    var deviceToken = ""
}

object Aes {
    /** Base64 of AES/ECB/PKCS5 ciphertext → plain text, or null when it does not decrypt with [key]. */
    fun decrypt(b64: String, key: ByteArray?): String? = try {
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        String(c.doFinal(Base64.getMimeDecoder().decode(b64)), Charsets.UTF_8)
    } catch (e: Exception) { null }

    fun encrypt(plain: String, key: ByteArray): String {
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return Base64.getEncoder().encodeToString(c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** The app's fixed key: string aes_key of src/main/res/values/settings.xml (or -Dstandin.settings). */
    fun appKey(): ByteArray? {
        val f = File(System.getProperty("standin.settings") ?: "src/main/res/values/settings.xml")
        val b64 = if (f.isFile) Regex("""<string\s+name="aes_key"[^>]*>\s*([^<\s]+)\s*</string>""").find(f.readText())?.groupValues?.get(1) else null
        if (b64 == null) log("WARNING: no aes_key in ${f.absolutePath}; login, register and forgot-password will fail")
        return b64?.let { Base64.getDecoder().decode(it) }
    }
}

class Members(private val srv: Server) {
    val byId = LinkedHashMap<String, Member>()
    private val codes = HashMap<String, Pair<String, Long>>()   // tel → (code, expiry millis)
    private val rnd = SecureRandom()
    private var seq = 10000
    private val appKey = Aes.appKey()

    fun byTel(tel: String) = byId.values.find { it.tel == tel }
    fun byToken(token: String) = if (token.isEmpty()) null else byId.values.find { it.token == token }
    fun lastCode(tel: String) = codes[tel]?.first

    fun auth(id: String, token: String): Member =
        byId[id]?.takeIf { it.token.isNotEmpty() && it.token == token } ?: throw ApiError("", "登入已失效，請重新登入", "2")

    fun userJson(m: Member) = obj(
        "PassengerID" to m.id, "NickName" to m.nickName, "AccessToken" to m.token, "Tel" to m.tel,
        "Gender" to m.gender, "Logo" to m.logo, "Email" to m.email,
        "SocketIP" to "127.0.0.1", "SocketPort" to srv.socketPort, "Orders" to srv.orders.inProgress(m.id))

    private fun newToken(m: Member, r: Req) {
        m.token = Base64.getEncoder().encodeToString(ByteArray(16).also { rnd.nextBytes(it) })
        m.deviceToken = r.s("Device_Token")
    }

    private fun password(r: Req, field: String, key: ByteArray?): String {
        val plain = Aes.decrypt(r.s(field), key) ?: fail("2", "密碼無法解密")
        if (plain.isEmpty()) fail("2", "請輸入密碼")
        return plain
    }

    private fun gender(g: String) = if (g == "M" || g == "F") g else ""

    fun sendCode(r: Req): Any? {
        val tel = r.s("Tel")
        if (tel.isEmpty()) fail("2", "請輸入電話號碼")
        when (r.i("SendType")) {
            1 -> if (byTel(tel) == null) fail("4", "電話號碼未註冊")
            3, 4 -> if (byTel(tel) != null) fail("3", "電話號碼已註冊")
            else -> fail("2", "SendType 無效")
        }
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes[tel] = code to System.currentTimeMillis() + 5 * 60_000
        log("SMS to $tel: $code")
        return obj()
    }

    /** Checks the SMS code of [tel] (not consumed: call [codes].remove on success). */
    private fun checkCode(tel: String, code: String, wrong: String, expired: String) {
        val (c, until) = codes[tel] ?: fail(wrong, "驗證碼錯誤")
        if (c != code) fail(wrong, "驗證碼錯誤")
        if (System.currentTimeMillis() > until) fail(expired, "驗證碼已失效")
    }

    fun register(r: Req): Any? {
        val tel = r.s("Tel")
        if (tel.isEmpty()) fail("2", "請輸入電話號碼")
        if (byTel(tel) != null) fail("9", "電話號碼已註冊")
        checkCode(tel, r.s("VerificationCode"), "10", "11")
        val pwd = password(r, "Password", appKey)
        if (r.s("NickName").isEmpty()) fail("2", "請輸入暱稱")
        codes.remove(tel)
        val m = Member("P${++seq}", tel, r.s("NickName"), gender(r.s("Gender")), pwd)
        byId[m.id] = m
        newToken(m, r)
        return userJson(m)
    }

    fun login(r: Req): Any? {
        val m = byTel(r.s("Tel")) ?: fail("4", "電話號碼未註冊")
        if (Aes.decrypt(r.s("Password"), appKey) != m.password) fail("6", "帳號或密碼錯誤")
        newToken(m, r)
        return userJson(m)
    }

    fun logout(r: Req): Any? {
        r.me.token = ""
        srv.sockets.unbind(r.me.id)
        return obj()
    }

    fun forgotPassword(r: Req): Any? {
        val m = byTel(r.s("Tel")) ?: fail("3", "電話號碼未註冊")
        checkCode(m.tel, r.s("SMSCode"), "4", "5")
        m.password = password(r, "Password", appKey)
        codes.remove(m.tel)
        return obj()
    }

    private fun tokenKey(m: Member): ByteArray = Base64.getDecoder().decode(m.token)

    fun updatePassword(r: Req): Any? {
        val m = r.me
        if (Aes.decrypt(r.s("OldPassword"), tokenKey(m)) != m.password) fail("3", "原密碼錯誤")
        m.password = password(r, "Password", tokenKey(m))
        return obj()
    }

    fun editBindTel(r: Req): Any? {
        val m = r.me
        val tel = r.s("Tel")
        if (tel.isEmpty()) fail("2", "請輸入電話號碼")
        checkCode(tel, r.s("SMSCode"), "3", "4")
        if (Aes.decrypt(r.s("Password"), tokenKey(m)) != m.password) fail("5", "密碼錯誤")
        if (byTel(tel).let { it != null && it !== m }) fail("6", "電話號碼已註冊")
        codes.remove(tel)
        m.tel = tel
        return obj()
    }

    fun editData(r: Req): Any? {
        if (r.s("NickName").isEmpty()) fail("5", "請輸入暱稱")
        r.me.nickName = r.s("NickName")
        r.me.gender = gender(r.s("Gender"))
        r.me.logo = r.s("Logo")
        return obj()
    }
}
