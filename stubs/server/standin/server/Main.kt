// Stand-in for the taxi company's backend (not the real server): start/stop, the in-process API
// for tests, and the command-line entry point.
package standin.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandIn {
    private val running = HashMap<Int, Server>()

    /** Starts the stand-in on 127.0.0.1, or returns the one already running on [httpPort] in this JVM. */
    @Synchronized
    fun start(httpPort: Int = 8124, socketPort: Int = 8125): Server =
        running[httpPort]?.takeIf { it.isRunning } ?: Server(httpPort, socketPort).also { it.start(); running[httpPort] = it }

    @Synchronized
    internal fun forget(s: Server) { if (running[s.httpPort] === s) running.remove(s.httpPort) }
}

class Server internal constructor(val httpPort: Int, val socketPort: Int) {
    /** One lock guards all the state (members, codes, orders, complaints, driver positions). */
    internal val lock = Any()
    internal val geo = Geo()
    internal val info = Info(this)
    internal val members = Members(this)
    internal val orders = Orders(this)
    internal val admin = Admin(this)
    internal val sockets = OrderSocketServer(this)
    private var http: HttpServer? = null
    @Volatile var isRunning = false
        private set

    internal fun start() {
        System.setProperty("java.awt.headless", "true")
        sockets.start()
        try {
            val router = Http(this)
            http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 50).apply {
                createContext("/") { router.handle(it) }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
                start()
            }
        } catch (e: Exception) { sockets.stop(); throw e }
        isRunning = true
        log("stand-in backend (not the real server): http://127.0.0.1:$httpPort/  order socket 127.0.0.1:$socketPort  " +
            "(${geo.drivers.size} drivers, ${geo.places.size} places)")
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        http?.stop(0)
        sockets.stop()
        StandIn.forget(this)
        log("stand-in backend stopped")
    }

    /** The last SMS code sent to [tel] (still valid or not), or null. */
    fun lastCode(tel: String): String? = synchronized(lock) { members.lastCode(tel) }

    /** A copy of every order, oldest first (ClsOrder-shaped maps). */
    fun listOrders(): List<Map<String, Any?>> = synchronized(lock) { orders.all.values.map { LinkedHashMap(it) } }

    /** The member's PassengerID for a phone number, or null. */
    fun passengerId(tel: String): String? = synchronized(lock) { members.byTel(tel)?.id }

    // The drivers' side (see Admin): each updates the order and pushes to the passenger's socket connections.
    fun accept(tradeNo: String) = admin.accept(tradeNo)
    fun pickup(tradeNo: String) = admin.pickup(tradeNo)
    fun finish(tradeNo: String) = admin.finish(tradeNo)
    fun cancel(tradeNo: String, cancelType: Int = 2) = admin.cancel(tradeNo, cancelType)
    fun due(tradeNo: String) = admin.due(tradeNo)
    fun status(tradeNo: String, value: Int) = admin.status(tradeNo, value)
    fun message(tradeNo: String, text: String) = admin.message(tradeNo, text)
}

/** Usage: main [httpPort [socketPort]] (or -Dstandin.httpPort / -Dstandin.socketPort); run from the project root. */
fun main(args: Array<String>) {
    val httpPort = args.getOrNull(0)?.toInt() ?: System.getProperty("standin.httpPort")?.toInt() ?: 8124
    val socketPort = args.getOrNull(1)?.toInt() ?: System.getProperty("standin.socketPort")?.toInt() ?: 8125
    val server = StandIn.start(httpPort, socketPort)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
