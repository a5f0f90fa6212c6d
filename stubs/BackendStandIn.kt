/*
 * Stand-in for the attribution backend, which can't be had here: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver). POST /sdk/session/<appId> answers the config its caller
 * gives, with data_endpoint pointing at its own /data path; POST /data/<appId> takes an upload and
 * answers an empty JSON object. It prints each request and keeps the bodies it received.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(
    private val config: Map<String, Any> = mapOf(
        "data_sender_interval" to 60,
        "custom_event_batch_size" to 1000,
        "analytics_folder_size" to 50,
        "as_aorp" to true
    )
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** Host and port, for the SDK's attribution.test.server setting. */
    val address = "127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sdk/session/") {
            reply(it, JSONObject(config).put("data_endpoint", "http://$address/data"))
        }
        server.createContext("/data/") { reply(it, JSONObject()) }
        server.start()
    }

    /** The bodies received on paths that start with the given one, in the order they came. */
    fun bodies(path: String): List<JSONObject> =
        received.filter { it.first.startsWith(path) }.map { it.second }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, answer: JSONObject) {
        val path = exchange.requestURI.path
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        println("Backend stand-in received ${exchange.requestMethod} $path $body")
        received.add(path to body)
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
