/*
 * Stand-in for the reporter's server, on this machine only (tests and the start): HTTP and
 * WebSocket through OkHttp's MockWebServer. It keeps what devices send, gives alarms ids and relays
 * them, and sends threats and acks to the connected devices. The operator's side is addThreat and
 * putUpdate.
 */
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }
    private val sockets = ConcurrentHashMap<WebSocket, String>()
    private val alarmIds = AtomicInteger()
    private val threats = ConcurrentHashMap<String, JSONObject>()
    private var update: Pair<Int, ByteArray>? = null

    /** Every request in the order received: its path and its JSON (for media the meta part, for a GET none). */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /** Uploaded media by file name. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val devices: Collection<String> get() = sockets.values

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start() = apply { server.start() }

    fun stop() = server.shutdown()

    fun addThreat(id: String, lat: Double, lon: Double) {
        val t = JSONObject().put("type", "threat").put("id", id).put("lat", lat).put("lon", lon)
        threats[id] = t
        send(t) { true }
    }

    fun putUpdate(versionCode: Int, apk: ByteArray) {
        update = versionCode to apk
    }

    private fun send(msg: JSONObject, to: (String) -> Boolean): Int =
        sockets.filterValues(to).keys.count { it.send(msg.toString()) }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private val ok get() = json(JSONObject().put("ok", true))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val upd = update
        if (request.method == "GET") received += path to JSONObject()
        when {
            path == "/ws" -> return MockResponse().withWebSocketUpgrade(socket(request.requestUrl!!.queryParameter("device") ?: ""))
            path == "/update/latest.json" && upd != null ->
                return json(JSONObject().put("versionCode", upd.first).put("url", "update/app-${upd.first}.apk"))
            upd != null && path == "/update/app-${upd.first}.apk" -> return MockResponse().setBody(Buffer().write(upd.second))
            path == "/api/photo" || path == "/api/video" -> {
                val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
                MultipartReader(request.body, boundary).use { r ->
                    var meta = JSONObject()
                    while (true) {
                        val part = r.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"]!!
                        val name = Regex("filename=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1)
                        if (name != null) files[name] = part.body.readByteArray() else meta = JSONObject(part.body.readUtf8())
                    }
                    received += path to meta
                }
                return ok
            }
            request.method != "POST" -> return MockResponse().setResponseCode(404)
        }
        val body = JSONObject(request.body.readUtf8())
        received += path to body
        return when (path) {
            "/api/heartbeat", "/api/track", "/api/alarm/cancel" -> ok
            "/api/alarm" -> {
                val id = "A${alarmIds.incrementAndGet()}"
                val from = body.optString("device")
                val n = send(JSONObject(body.toString()).put("type", "alarm").put("id", id)) { it != from }
                json(JSONObject().put("ok", true).put("recipients", n).put("id", id))
            }
            "/api/threat/ack" -> {
                val id = body.getString("threatId")
                threats.remove(id)
                send(JSONObject().put("type", "threat_acked").put("id", id)) { true }
                ok
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun socket(device: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[webSocket] = device
            webSocket.send(JSONObject().put("type", "hello").put("threats", JSONArray(threats.values)).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }
}
