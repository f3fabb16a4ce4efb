// Stand-in for the config server: answers every GET with the site URL that it serves.
package config

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

class ConfigServer(var site: String) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 8090), 0)

    init {
        server.createContext("/") { exchange ->
            val body = site.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
