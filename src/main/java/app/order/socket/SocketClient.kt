/*
 * Keeps one process-wide TCP connection and reports its events to a Handler as messages. Code -1
 * means a failed connect or read, 1 means connected and reading, and 100 carries each received
 * text chunk. connectThread is assigned from outside this class, and send and close work only
 * through whichever ConnectThread is stored there. close tears down that thread's reader, streams
 * and socket.
 */
package app.order.socket

import android.os.Handler
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.Socket

/**
 * Socket 客户端
 */
internal class SocketClient {

    var connectThread: ConnectThread? = null

    fun close() {
        // A blocked socket read is ended by closing its stream, and the exception this raises
        // makes the reader post -1.
        connectThread?.let {
            if (it.reader != null) {
                it.reader!!.inputStream?.close()
                it.reader!!.interrupt()
            }
            it.reader = null
            it.outputStream?.close()
            it.socket?.close()
            it.socket = null
        }
        connectThread?.interrupt()
        connectThread = null
    }

    /**
     * Nothing happens when no socket exists or it is not connected. Otherwise each call writes on
     * a new thread, so the caller never waits on the network.
     */
    fun send(bytes: ByteArray) {
        val socket = connectThread?.socket
        if (socket != null) {
            if (socket.isConnected) {
                val writeThread = Thread(WriteRunnable(connectThread!!, bytes))
                writeThread.start()
            }
        }
    }

    /**
     * 连接线程
     */
    internal class ConnectThread(
        private val host: String,
        private val port: Int,
        private var handler: Handler
    ) : Thread() {
        var socket: Socket? = null
        var outputStream: OutputStream? = null
        var reader: ReadThread? = null

        override fun run() {
            super.run()
            try {
                // The Socket constructor connects at once and throws on failure, and the catch
                // below turns that into message -1.
                socket = Socket(host, port)
                socket!!.sendBufferSize = 50 * 1024
                socket!!.receiveBufferSize = 50 * 1024
                if (socket!!.isConnected) {
                    outputStream = socket!!.getOutputStream()
                } else {
                    handler.sendMessage(handler.obtainMessage(-1, ""))
                    return
                }
                // Message 1 is posted only after the output stream is set and the reader has
                // started, so a send made in response to it finds both in place.
                reader = ReadThread(socket!!, handler)
                reader!!.start()
                // 绑定成功后发的消息
                handler.sendMessage(handler.obtainMessage(1, ""))
            } catch (e: Exception) {
                e.printStackTrace()
                handler.sendMessage(handler.obtainMessage(-1, ""))
            }
        }
    }

    internal class ReadThread(socket: Socket, private var handler: Handler) : Thread() {
        /**
         * Only a weak reference is kept here, while ConnectThread.socket holds the strong one.
         */
        private val socketRef = WeakReference(socket)
        var inputStream: InputStream? = null

        override fun run() {
            super.run()
            try {
                val socket = socketRef.get()
                if (socket == null || !socket.isConnected) {
                    handler.sendMessage(handler.obtainMessage(-1, ""))
                    return
                }
                inputStream = socket.getInputStream()
                val buf = ByteArray(1024 * 10)
                var len = 0
                // The loop ends when the socket closes or read returns -1 at end of stream. Each
                // non-empty chunk of up to 10 KB is posted, trimmed, as message 100.
                while (!socket.isClosed && !socket.isInputShutdown && len != -1) {
                    len = inputStream!!.read(buf)
                    if (len > 0) {
                        val result = String(buf.copyOf(len)).trim()
                        handler.sendMessage(handler.obtainMessage(100, result))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.sendMessage(handler.obtainMessage(-1, ""))
            }
        }
    }

    companion object {
        /**
         * The instance is created once, on first use, with its lazy initialisation synchronised
         * across threads.
         */
        val instance: SocketClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SocketClient()
        }
    }
}
