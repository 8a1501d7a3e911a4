/*
 * A host, a port and a kind code; the host may be null.
 */
package remote

data class HostPort(val host: String?, val port: Int, val kind: Int)
