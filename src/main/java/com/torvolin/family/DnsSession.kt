/*
 * Opens a backend DNS session on the given file descriptor, aimed at the probe resolver on port
 * 53, with a listener that ignores socket-close summaries.
 */
package com.torvolin.family

import backend.Backend
import backend.DoHServer
import backend.Session
import intra.Listener
import intra.TCPSocketSummary
import intra.UDPSocketSummary
import protect.Protector

internal object DnsSession {
    private val listener = object : Listener {
        override fun onTCPSocketClosed(summary: TCPSocketSummary?) {}
        override fun onUDPSocketClosed(summary: UDPSocketSummary?) {}
    }

    fun connect(fd: Int, doh: DoHServer, protector: Protector): Session =
        Backend.connectSession(fd, "${DnsProbe.resolver}:53", doh, protector, listener)
}
