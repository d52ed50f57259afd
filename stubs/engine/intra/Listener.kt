// Stand-in for the native DNS engine's `intra` package (no registry serves it): the listener the app hands in.
package intra

class TCPSocketSummary

class UDPSocketSummary

interface Listener {
    fun onTCPSocketClosed(summary: TCPSocketSummary?)
    fun onUDPSocketClosed(summary: UDPSocketSummary?)
}
