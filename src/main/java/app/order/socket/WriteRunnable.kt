/*
 * Writes one byte array to the ConnectThread's output stream and flushes it. A missing stream
 * skips the write, and an IOException is only printed.
 */
package app.order.socket

import java.io.IOException

/**
 * 发送消息
 */
internal class WriteRunnable(
    private val connectThread: SocketClient.ConnectThread,
    private val data: ByteArray
) : Runnable {

    override fun run() {
        try {
            connectThread.outputStream?.write(data)
            connectThread.outputStream?.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
