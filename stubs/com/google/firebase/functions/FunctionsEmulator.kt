// Stand-in for the Cloud Functions server: an HTTP server on the loopback address, at a free port, that
// runs the functions it is given by name on the "data" of each JSON POST and answers {"result": ...}.
package com.google.firebase.functions

import com.sun.net.httpserver.HttpServer
import conversion.Converters
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class FunctionsEmulator(functions: Map<String, (Any?) -> Any?>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The origin that reaches this server, such as http://127.0.0.1:40123. */
    val origin: String
        get() = "http://" + server.address.address.hostAddress + ":" + server.address.port

    init {
        server.createContext("/") { exchange ->
            val function = functions[exchange.requestURI.path.substringAfterLast('/')]
            var status = 404
            var body = JSONObject().put("error", "NOT_FOUND")
            if (function != null) {
                try {
                    val data = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).opt("data")
                    body = JSONObject().put("result", JSONObject.wrap(function(Converters.fromJson(data))))
                    status = 200
                } catch (e: Exception) {
                    status = 500
                    body = JSONObject().put("error", e.toString())
                }
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)
}
