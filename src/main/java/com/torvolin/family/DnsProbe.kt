/*
 * Sends one DNS query over UDP to the tunnel resolver and checks that the reply matches it. run
 * builds a query with a random ID and lets the caller bind the socket before connecting. It then
 * waits for a single reply of up to 4,096 bytes and throws IllegalStateException if accepts
 * rejects it.
 */
package com.torvolin.family

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

internal object DnsProbe {
    /** The tunnel's resolver address; the torvolin.resolver system property overrides it. */
    val resolver: String = System.getProperty("torvolin.resolver") ?: "10.111.222.3"

    fun query(id: Int): ByteArray = byteArrayOf(
        (id ushr 8).toByte(), id.toByte(), 0x01, 0x00, 0, 0x01, 0, 0, 0, 0, 0, 0,
        7, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(),
        3, 'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(), 0,
        0x00, 0x01, 0x00, 0x01
    )

    /**
     * Requires a matching ID, the response bit set, result code 0 or 3 (no error or no such name),
     * one question, and question bytes identical to the query.
     */
    fun accepts(query: ByteArray, response: ByteArray): Boolean =
        response.size >= query.size &&
            response[0] == query[0] &&
            response[1] == query[1] &&
            response[2].toInt() and 0x80 != 0 &&
            (response[3].toInt() and 0x0F) in listOf(0x00, 0x03) &&
            response[4].toInt() == 0 && response[5].toInt() == 1 &&
            query.copyOfRange(12, query.size).contentEquals(response.copyOfRange(12, query.size))

    fun run(timeoutMillis: Int = 8_000, bind: (DatagramSocket) -> Unit = {}) {
        // The ID ranges from 0 to 65535 and fills the first two bytes, high byte first.
        val queryBytes = query(SecureRandom().nextInt(65_536))
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            // bind runs before connect so the caller can attach the socket to a specific network.
            bind(socket)
            socket.connect(InetAddress.getByName(resolver), 53)
            socket.send(DatagramPacket(queryBytes, queryBytes.size))
            val responseBytes = DatagramPacket(ByteArray(4_096), 4_096).let {
                socket.receive(it)
                it.data.copyOf(it.length)
            }
            check(accepts(queryBytes, responseBytes))
        }
    }
}
