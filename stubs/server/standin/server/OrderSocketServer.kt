// Stand-in for the taxi company's backend (not the real server): the order socket that pushes
// order updates to the passenger app (frames end with \u0017, one write per frame, no newline).
package standin.server

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.text.Charsets.UTF_8

class OrderSocketServer(private val srv: Server) {
    private val listener = ServerSocket()
    private val clients = CopyOnWriteArrayList<Client>()

    inner class Client(val sock: Socket) {
        @Volatile var passengerId = ""
        private val out = sock.getOutputStream()

        fun send(frame: String): Boolean {
            val bytes = (frame + '\u0017').toByteArray(UTF_8)
            if (bytes.size >= 10 * 1024) log("WARNING: socket frame of ${bytes.size} bytes (the app reads 10 KiB at a time)")
            return try {
                synchronized(this) { out.write(bytes); out.flush() }
                true
            } catch (e: IOException) { false }
        }
    }

    fun start() {
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), srv.socketPort))
        thread(isDaemon = true, name = "standin-socket-accept") {
            while (!listener.isClosed) {
                val s = try { listener.accept() } catch (e: IOException) { break }
                val c = Client(s)
                clients += c
                log("socket: client connected from ${s.remoteSocketAddress}")
                thread(isDaemon = true, name = "standin-socket-client") { serve(c) }
            }
        }
    }

    /** Closes the listener and, as the server goes away, its client sockets. */
    fun stop() {
        try { listener.close() } catch (e: IOException) { }
        clients.forEach { try { it.sock.close() } catch (e: IOException) { } }
        clients.clear()
    }

    private fun serve(c: Client) {
        val frame = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        try {
            val input = c.sock.getInputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                for (i in 0 until n) {
                    if (buf[i] == 0x17.toByte()) { handle(c, String(frame.toByteArray(), UTF_8).trim()); frame.reset() }
                    else frame.write(buf[i].toInt())
                }
            }
        } catch (e: IOException) { }
        clients -= c
        // The client has gone (end of stream or reset); only now is our end released.
        try { c.sock.close() } catch (e: IOException) { }
        log("socket: client ${c.passengerId.ifEmpty { "(not signed in)" }} disconnected")
    }

    private fun handle(c: Client, frame: String) {
        if (frame.isEmpty()) return
        if (frame == "0000") { c.send("0000"); return }
        val msg = try { mapper.readValue(frame, Map::class.java) } catch (e: Exception) { log("socket: unreadable frame: ${frame.take(200)}"); return }
        when ((msg["Msg_Type"] as? Number)?.toInt()) {
            1 -> {
                val token = try { mapper.readValue(msg["Json"] as String, Map::class.java)["AccessToken"] as? String } catch (e: Exception) { null }
                val m = synchronized(srv.lock) { srv.members.byToken(token ?: "") }
                c.passengerId = m?.id ?: ""
                c.send(envelope(1, if (m != null) "00" else "02", c.passengerId, ""))
                log("socket: auth ${if (m != null) "OK for ${m.id}" else "refused (02) for token $token"}")
            }
            100 -> log("socket: ACK ${msg["Msg_ID"]} from ${c.passengerId}")
            else -> log("socket: ignored frame ${frame.take(200)}")
        }
    }

    private fun envelope(type: Int, code: String, to: String, json: String) = mapper.writeValueAsString(obj(
        "Code" to code, "Desc" to "", "Msg_ID" to UUID.randomUUID().toString(), "Msg_Type" to type,
        "Head" to obj("From_ID" to "", "To_ID" to to, "Token" to ""), "Json" to json))

    /** Sends a message (body serialised into the "Json" string) to every connection of the passenger; returns how many got it. */
    fun push(passengerId: String, type: Int, body: Any): Int {
        val frame = envelope(type, "00", passengerId, mapper.writeValueAsString(body))
        val n = clients.count { it.passengerId == passengerId && it.send(frame) }
        log("socket: push $type to $passengerId -> $n connection(s): ${mapper.writeValueAsString(body)}")
        return n
    }

    /** After logout the member's connections get no more pushes. */
    fun unbind(passengerId: String) = clients.filter { it.passengerId == passengerId }.forEach { it.passengerId = "" }
}
