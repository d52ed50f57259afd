// Stand-in for the native DNS engine's `protect` package (no registry serves it).
package protect

/** Keeps the engine's own sockets out of the tunnel; true when the socket was protected. */
fun interface Protector {
    fun protect(socket: Long): Boolean
}
