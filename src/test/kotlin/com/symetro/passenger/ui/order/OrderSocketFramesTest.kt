/*
 * Checks how the app's order socket cuts, answers and keeps alive its frames, against a bare
 * loopback server socket the test drives byte by byte. The app is pointed at that socket through
 * the saved user's socket port. The test then reads its auth frame, writes several frames in a
 * single write, and checks the acks and the order refresh broadcasts. Last it follows the
 * heartbeat cycle: an echoed heartbeat keeps the connection, an unanswered one leads to a new
 * connect on the same server socket.
 */
package com.symetro.passenger.ui.order

import app.order.socket.OrderSocket
import app.util.SharedPrefs
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/** The socket's framing against a bare server that controls how frames are cut into reads. */
class OrderSocketFramesTest : OrderTestBase() {
    private val mapper = ObjectMapper()

    /**
     * Json is a JSON string nested inside the frame, so it is encoded twice. Readers parse the
     * outer frame, then parse Json's text again, as is done with the auth frame's AccessToken.
     */
    private fun frame(type: Int, id: String, code: String = "00", json: String = "") = mapper.writeValueAsString(mapOf(
        "Code" to code, "Desc" to "", "Msg_ID" to id, "Msg_Type" to type, "Head" to mapOf("From_ID" to "", "To_ID" to "", "Token" to ""), "Json" to json))

    /** The frames the app sent, until none comes for a while. */
    private fun received(s: Socket, waitMs: Int = 1500): List<String> {
        // The read timeout is what ends collection: frames are gathered until the app stays quiet
        // for waitMs, so each call costs at least that long.
        s.soTimeout = waitMs
        val got = ByteArrayOutputStream()
        // A timeout is the normal way out and is swallowed; -1 means the app closed the
        // connection.
        try { while (true) { val b = s.getInputStream().read(); if (b < 0) break; got.write(b) } } catch (e: SocketTimeoutException) { }
        // Bytes are decoded only once all have arrived, so a multi-byte character split across
        // reads stays whole. Every frame ends with the delimiter, so the last split piece is empty
        // and is dropped. For example "A␗B␗" gives ["A", "B"].
        return got.toString("UTF-8").split('\u0017').filter { it.isNotEmpty() }
    }

    @Test
    fun framesInOneReadAreSplitEachNonAuthMessageIsAckedAndTheHeartbeatIsEchoed() {
        // A connect with no saved user starts nothing and leaves the next one free to connect.
        OrderSocket.instance.connect()
        val user = loggedIn()
        // Port 0 lets the system pick a free port, and binding to loopback keeps the test off the
        // network.
        val fake = ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))
        // Saving the user with the fake's port makes the next connect dial this socket.
        SharedPrefs("KT_Keeper_User").put(user.apply { socketPort = fake.localPort })
        // The receiver is registered before connecting so that no refresh sent while the frames
        // are handled is lost.
        val refreshes = broadcasts("com.symetro.passenger.refreshorder")
        OrderSocket.instance.connect()
        // Accept gives up after 5 s, so a socket that never connects fails the test instead of
        // hanging it.
        fake.soTimeout = 5000
        val s = fake.accept()
        settle(1000)
        // single() also asserts that auth is the only frame the app sends before any reply
        // arrives.
        val auth = mapper.readTree(received(s).single())
        assertEquals(1, auth["Msg_Type"].asInt())
        assertEquals(user.accessToken, mapper.readTree(auth["Json"].asText())["AccessToken"].asText())

        // The auth reply and three messages arrive in a single read.
        val body = """{"TradeNO":"T1","Message":"m","OrderStatus":2}"""
        // The auth reply (type 1) comes first, then two order messages and one type the app has no
        // handling for. All four go out in one write, so the app must split them itself.
        s.getOutputStream().write((listOf(frame(1, "a0"), frame(108, "m1", json = body), frame(1022, "m2", json = body),
            frame(999, "m3")).joinToString("\u0017") + "\u0017").toByteArray())
        settle(300)
        val acks = received(s).map { mapper.readTree(it) }
        // Every frame except the auth reply, including the unknown type 999, is acked with type
        // 100 under its own Msg_ID.
        assertEquals(setOf(100), acks.map { it["Msg_Type"].asInt() }.toSet())
        assertEquals(setOf("m1", "m2", "m3"), acks.map { it["Msg_ID"].asText() }.toSet())
        // Only 108 and 1022 broadcast a refresh: 108 maps to status 21, and 1022 passes on the
        // body's OrderStatus 2.
        assertEquals(listOf(21, 2), refreshes.map { it.getIntExtra("para_order_status", -1) })

        // 20 s after the auth reply a heartbeat goes out; its echo keeps the connection.
        settle(20_000)
        assertEquals(listOf("0000"), received(s))
        s.getOutputStream().write("0000\u0017".toByteArray())
        settle(15_000)
        fake.soTimeout = 500
        // No new connection arrives within 500 ms, so the echoed heartbeat kept the first
        // connection alive past the 10 s reply window.
        assertTrue(runCatching { fake.accept() }.isFailure)
        // The next heartbeat goes unanswered: after 10 s more the socket reconnects.
        settle(6_000)
        assertEquals(listOf("0000"), received(s))
        settle(14_000)
        fake.soTimeout = 5000
        // This accept succeeding is the proof that the socket reconnected after its heartbeat went
        // unanswered.
        fake.accept().close()
        fake.close()
    }
}
