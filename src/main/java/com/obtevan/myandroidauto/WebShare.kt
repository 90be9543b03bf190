package com.obtevan.myandroidauto

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/** The status JSON that the web page polls: the link's readings and the HUD flag. */
fun obdWebJson(readings: JSONObject?, hud: Boolean): String =
    JSONObject().put("readings", readings ?: JSONObject()).put("hud", hud).toString()

/** A small HTTP server on all interfaces: [page] at "/" and [json] at "/status.json". */
class WebShare(private val page: () -> ByteArray, private val json: () -> String) {
    @Volatile private var server: ServerSocket? = null
    private var accepting: Thread? = null
    val running get() = server != null
    var port = 0
        private set

    /** Throws when the port is in use. */
    fun start(port: Int) {
        val socket = ServerSocket(port)
        server = socket; this.port = port
        accepting = thread(isDaemon = true, name = "web") {
            while (!socket.isClosed) try { socket.accept().use { serve(it) } } catch (_: IOException) {}
        }
    }

    fun stop() {
        // The port is free only once the accepting thread has seen the close.
        server?.close(); accepting?.join(1000)
        server = null; accepting = null
    }

    private fun serve(client: Socket) {
        val request = client.getInputStream().bufferedReader()
        val path = request.readLine()?.split(' ')?.getOrNull(1) ?: return
        while (!request.readLine().isNullOrEmpty()) Unit // the headers
        val (status, type, body) = when (path.substringBefore('?')) {
            "/" -> Triple("200 OK", "text/html", page())
            "/status.json" -> Triple("200 OK", "application/json", json().toByteArray())
            else -> Triple("404 Not Found", "text/plain", ByteArray(0))
        }
        client.getOutputStream().apply {
            write("HTTP/1.0 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
            write(body); flush()
        }
    }

    companion object {
        /** The device's IPv4 addresses, loopback left out. */
        fun addresses(): List<String> = NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }
            .mapNotNull { it.hostAddress }
    }
}
