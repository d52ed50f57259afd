// Stand-in for the native DNS engine's `backend` package (a native library in the real app that no
// registry serves). It cannot read a tun device here, so it answers DNS queries sent over UDP to
// host:port by forwarding each one over DNS-over-HTTPS to the DoHServer's URL.
package backend

import intra.Listener
import intra.UDPSocketSummary
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import protect.Protector

/** A DNS-over-HTTPS resolver, named by its URL. */
class DoHServer(val url: String) {
    /** Sends one DNS message (RFC 8484 POST) and returns the reply. */
    fun resolve(query: ByteArray): ByteArray {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Content-Type", "application/dns-message")
            connection.setRequestProperty("Accept", "application/dns-message")
            connection.outputStream.use { it.write(query) }
            check(connection.responseCode == 200) { "DoH answered ${connection.responseCode}" }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}

/** A running engine; disconnect() stops it. */
class Session internal constructor(private val socket: DatagramSocket) {
    fun disconnect() = socket.close()
}

object Backend {
    fun connectSession(fd: Int, address: String, doh: DoHServer, protector: Protector, listener: Listener): Session {
        val socket = DatagramSocket(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()))
        Thread({
            val buffer = ByteArray(4_096)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching {
                    socket.receive(packet)
                    val reply = doh.resolve(packet.data.copyOf(packet.length))
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    listener.onUDPSocketClosed(UDPSocketSummary())
                }
            }
        }, "dns-engine").apply { isDaemon = true }.start()
        return Session(socket)
    }
}
