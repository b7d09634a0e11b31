/*
 * Speaks less of SignalR than an ASP.NET Core server: negotiate returns one fixed connection id
 * and token, the WebSocket upgrade ignores them, and any handshake gets an empty success record,
 * never a protocol error.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Stand-in for the app's server, which can't be had here. It serves on loopback the SignalR
 * negotiate answer, the hub as a WebSocket speaking the JSON hub protocol, and the appointment
 * details call: known for tokens that a client registered with registerMe, 404 for any other.
 * What clients invoke is printed and recorded in [invocations] as "target arg1 arg2".
 */
class HubServer {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val registered = CopyOnWriteArrayList<String>()
    private val gson = Gson()
    val invocations = LinkedBlockingQueue<String>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    private val hub = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            for (record in text.split('\u001e').filter { it.isNotBlank() }) {
                val message = JsonParser.parseString(record).asJsonObject
                when {
                    message.has("protocol") -> webSocket.send("{}\u001e")
                    // Pings only in reply to the client, while an ASP.NET Core server also pings
                    // on its own interval.
                    message["type"].asInt == 6 -> webSocket.send("{\"type\":6}\u001e")
                    message["type"].asInt == 7 -> webSocket.close(1000, null)
                    message["type"].asInt == 1 -> {
                        val arguments = message["arguments"].asJsonArray.map(::text)
                        val invocation = (listOf(message["target"].asString) + arguments).joinToString(" ")
                        println("server received: $invocation")
                        if (message["target"].asString == "registerMe") registered.add(arguments[0])
                        invocations.add(invocation)
                        if (message.has("invocationId")) {
                            // Completes any invocation with a null result, even for an unknown
                            // target, which an ASP.NET Core hub answers with an error.
                            webSocket.send("{\"type\":3,\"invocationId\":${message["invocationId"]},\"result\":null}\u001e")
                        }
                    }
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    private fun text(element: JsonElement) = if (element.isJsonPrimitive) element.asString else element.toString()

    fun start(): HubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val token = url.queryParameter("signalRToken")
                return when {
                    url.encodedPath.endsWith("/negotiate") -> MockResponse().setBody(
                        "{\"connectionId\":\"c\",\"connectionToken\":\"t\",\"negotiateVersion\":1,\"availableTransports\":" +
                            "[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\",\"Binary\"]}]}")
                    request.getHeader("Upgrade") == "websocket" -> MockResponse().withWebSocketUpgrade(hub)
                    url.encodedPath == "/api/appointmentDetails" && token in registered ->
                        MockResponse().setBody(gson.toJson(mapOf("signalRToken" to token)))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Sends a hub event with its one argument to every connected client. */
    fun send(event: String, argument: Any) {
        val record = gson.toJson(mapOf("type" to 1, "target" to event, "arguments" to listOf(argument))) + "\u001e"
        sockets.forEach { it.send(record) }
    }

    /** Closes every client's hub connection. */
    fun closeConnections() = sockets.forEach { it.close(1000, "closed by the server") }

    fun requestCount() = server.requestCount

    fun shutdown() {
        closeConnections()
        server.shutdown()
    }
}
