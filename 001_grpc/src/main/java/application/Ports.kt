/*
 * Binds throwaway server sockets: port 0 yields a free port, and a failed bind marks a port as in
 * use.
 */
package application

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

fun findRandomFreePort(): Int = ServerSocket(0).use { it.localPort }

fun portIsInUse(host: String, port: Int): Boolean = try {
    ServerSocket(port, 0, InetAddress.getByName(host)).close()
    false
} catch (e: IOException) {
    true
}
