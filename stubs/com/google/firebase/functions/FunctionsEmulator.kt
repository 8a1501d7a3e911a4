// Stand-in for the Cloud Functions server: an HTTP server on the loopback address, at a free port, that
// runs the functions it is given by name on the "data" of each JSON POST and answers {"result": ...};
// an unknown name is 404.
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
            val data = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).opt("data")
            val body = if (function == null) "{}" else JSONObject().put("result", JSONObject.wrap(function(Converters.fromJson(data)))).toString()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(if (function == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)
}
