/*
 * Connects the device to a server: JSON POSTs for alarms, alarm cancels, heartbeats and threat
 * acknowledgements, multipart photo and video uploads, and update checks and downloads. A
 * WebSocket kept alive by wsLoop receives threat and alarm messages, which handleWsText parses and
 * passes to nullable callbacks on the main thread. Failed alarm, cancel and ack posts, and media
 * that callers enqueue, are stored in a disk-backed PendingQueue. Each time the socket opens,
 * flushQueue replays that queue in order under a mutex. Blocking calls run on Dispatchers.IO
 * through one shared OkHttpClient, and relative URLs are built from SERVER_URL at call time.
 */
package com.brironex.reporter.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brironex.reporter.Container
import com.brironex.reporter.MetaFactory
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Связь с сервером: HTTP POST (meta через JSON, файлы через multipart)
 * + постоянный WebSocket для доставки угроз и тревог.
 * Сбои сети → очередь на диске, дренируется по возвращении связи.
 * Колбэки вызываются на ГЛАВНОМ потоке — UI дёргать из них безопасно.
 */
class ApiClient(private val ctx: Context, private val container: Container) {

    /**
     * SERVER_URL is mutable and read through httpBase on every request and reconnect, so a new
     * value applies to the next call and the next socket attempt.
     */
    companion object {
        var SERVER_URL = "https://server.example"

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other sends or the socket loop
     * that share this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each socket open launches its own flush, so this lock stops two flushes from sending the
     * same queued item at once.
     */
    private val queueMutex = Mutex()
    private val queue = PendingQueue(ctx)

    /**
     * pingInterval makes OkHttp ping the open socket every 25 s, and a missed pong fails it
     * through onFailure, which triggers a reconnect. The long read and write timeouts also cover
     * multipart uploads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    // ---- коллбэки (главный поток) ----
    var onAlarm: ((JSONObject) -> Unit)? = null       // WS-сообщение alarm
    /**
     * Receives whether the server answered ok, its recipients count (0 if absent), and the alarm
     * id, or null when the id is missing or empty.
     */
    var onAlarmResult: ((ok: Boolean, recipients: Int, alarmId: String?) -> Unit)? = null
    /**
     * Receives the type of every parsed socket message, or an empty string if it has none, before
     * any type-specific callback runs.
     */
    var onWsMsg: ((type: String) -> Unit)? = null       // любое WS-сообщение

    /**
     * Each call launches another independent loop with its own socket.
     */
    fun connect() {
        ioScope.launch { wsLoop() }
    }

    private suspend fun wsLoop() {
        // Постоянно живём: при обрыве переподключаемся с бэкоффом.
        var backoff = 3_000L
        while (true) {
            status.value = "нет связи"
            // The gate completes when the socket closes or fails, which ends the current
            // connection attempt.
            val gate = CompletableDeferred<Unit>()
            var opened = false
            val req = Request.Builder().url(wsUrl()).build()
            // These listener methods run on OkHttp threads, so UI callbacks go through runOnMain.
            val ws = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true; backoff = 3_000L
                    status.value = ""
                    // The flush runs as a separate coroutine so the listener thread is not
                    // blocked.
                    ioScope.launch { flushQueue() }   // связь поднялась — дренируем очередь
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handleWsText(text)
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gate.complete(Unit) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    status.value = "нет связи"
                    gate.complete(Unit)
                }
            })
            try {
                // If the gate completes within backoff ms, the attempt is over. If the timeout
                // expires after the socket opened, the loop waits until it closes. If it has not
                // opened by then, the pending attempt is abandoned.
                val done = withTimeoutOrNull(backoff) { gate.await(); true }
                // сокет открыт и не упал за таймаут — ждём его закрытия/сбоя
                if (done == null && opened) gate.await()
            } catch (e: CancellationException) {
                // Cancelling the scope closes the socket before the cancellation propagates, so no
                // socket is left open.
                ws.cancel(); throw e            // корректная остановка при отмене scope
            }
            // Worked example: after open, backoff is reset to 3000, so a later drop waits 3 s and
            // sets 6000. Failures that keep repeating give waits of 6, 12, 24 and 48 s, then 60 s
            // from then on.
            ws.cancel(); delay(backoff); backoff = (backoff * 2).coerceAtMost(60_000)
        }
    }

    private fun handleWsText(text: String) {
        // Text that is not a JSON object is dropped without any callback.
        val msg = try { JSONObject(text) } catch (e: Exception) { return }
        runOnMain { onWsMsg?.invoke(msg.optString("type")) }
        // Unknown types reach only onWsMsg. Each callback is read when the posted block runs, so
        // setting or clearing a callback in between takes effect.
        when (msg.optString("type")) {
            "threat" -> runOnMain { onThreat?.invoke(msg) }
            "alarm"  -> runOnMain { onAlarm?.invoke(msg) }
            // угроза снята — гасим её на устройстве
            "threat_acked" -> runOnMain { onThreatAcked?.invoke(msg.optString("id")) }
            "threats", "hello" -> {                          // массив активных
                // A message without a threats array does nothing. Otherwise each element goes to
                // onThreat in array order, all inside a single main-thread block.
                msg.optJSONArray("threats")?.let { arr ->
                    val list = (0 until arr.length()).map { arr.getJSONObject(it) }
                    runOnMain { list.forEach { onThreat?.invoke(it) } }
                }
            }
        }
    }

    // ---- угрозы (двухуровневые) ----
    var onThreat: ((JSONObject) -> Unit)? = null
    var onThreatAcked: ((String) -> Unit)? = null   // снята угроза
    // состояние WS-связи
    val status = MutableStateFlow("нет связи")

    /**
     * Runs the block inline when the caller is already on the main thread, and otherwise posts it
     * to the main looper for later.
     */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post { block() }
    }

    // ---- мета-POST ----
    suspend fun postJson(urlPath: String, json: String): Boolean =
        withContext(Dispatchers.IO) {
            // Returns true only for a 2xx status. Network errors, an invalid URL or any other
            // exception give false, and use closes the response.
            try {
                val req = Request.Builder().url(httpBase() + urlPath)
                    .post(json.toRequestBody(JSON_MEDIA)).build()
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) { false }
        }

    // ---- multipart-загрузка фото/видео (потоковая) ----
    suspend fun uploadMedia(kind: String, file: File, metaJson: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Any kind other than photo is sent to the video endpoint.
                val urlPath = if (kind == "photo") "/api/photo" else "/api/video"
                // asRequestBody reads the file while the request is being written, so the file is
                // not held in memory.
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("meta", metaJson)
                    .addFormDataPart("file", file.name,
                        file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
                    .build()
                val req = Request.Builder().url(httpBase() + urlPath).post(body).build()
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) { false }
        }

    // ============ публичные отправки ============

    /** Сигнал тревоги — онлайн ИЛИ офлайн автоматом. */
    fun sendAlarm(json: String) {
        // Unlike the other sends, this one parses the reply so it can report recipients and the
        // alarm id.
        ioScope.launch {
            val res = postJsonParsed("/api/alarm", json)
            // Success needs both a 2xx status and a JSON body with ok set to true. A 2xx reply
            // without that flag is also queued.
            val ok = res?.optBoolean("ok", false) == true
            // Queued copies are later replayed with postJson, which treats any 2xx status as
            // delivered.
            if (!ok) enqueueJson("/api/alarm", json)   // нет связи/сбой → в очередь
            val id = res?.optString("id", "") ?: ""
            runOnMain { onAlarmResult?.invoke(ok, res?.optInt("recipients", 0) ?: 0, id.ifEmpty { null }) }
        }
    }

    /**
     * Fire-and-forget: on a non-2xx reply or an exception the same body is queued for the next
     * flush.
     */
    fun sendAlarmCancel(json: String) {
        ioScope.launch { if (!postJson("/api/alarm/cancel", json)) enqueueJson("/api/alarm/cancel", json) }
    }

    /**
     * The JSON is built on the caller's thread. A failed heartbeat is not queued, and the result
     * is ignored.
     */
    fun heartbeatNow() {
        val json = MetaFactory.heartbeat(container, container.settings.flow.value).toString()
        ioScope.launch { postJson("/api/heartbeat", json) }
    }

    // ============ OTA обновление ============

    /** Читает update/latest.json с сервера. null — если недоступно или ответ не разобран. */
    suspend fun checkUpdate(): JSONObject? = withContext(Dispatchers.IO) {
        // A non-2xx status, an empty or missing body, invalid JSON or an exception all return
        // null.
        try {
            val req = Request.Builder().url("${httpBase()}/update/latest.json").build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } catch (e: Exception) { null }
    }

    /** Скачивает файл по url (прогресс — через колбэк). true — успех. */
    suspend fun downloadTo(fileUrl: String, dest: File, onProgress: ((Long, Long) -> Unit)? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Values starting with http, including https, are used as they are. Anything else
                // is joined to the server base with a slash.
                val url = if (fileUrl.startsWith("http")) fileUrl
                          else "${httpBase()}/${fileUrl.trimStart(*charArrayOf())}"
                val req = Request.Builder().url(url).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext false
                    val body = resp.body ?: return@withContext false
                    val ins = body.byteStream()
                    // Holds -1 when the server sends no length, and onProgress receives it
                    // unchanged as the total.
                    val total = body.contentLength()
                    var done = 0L
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024); var n: Int
                        // onProgress fires after each chunk of up to 64 KiB. outputStream replaces
                        // any earlier content of dest.
                        while (ins.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n; onProgress?.invoke(done, total)
                        }
                    }
                }; true
            } catch (e: Exception) { false }
        }

    // ============ внутренности ============

    private suspend fun postJsonParsed(urlPath: String, json: String): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(httpBase() + urlPath)
                    .post(json.toRequestBody(JSON_MEDIA)).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    resp.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
                }
            } catch (e: Exception) { null }
        }

    // ---- двухуровневые угрозы: ACK угрозы ----
    fun sendThreatAck(threatId: String) {
        // The same queue-on-failure pattern as alarm cancel, with the body built by
        // MetaFactory.ack.
        val json = MetaFactory.ack(container, threatId).toString()
        ioScope.launch { if (!postJson("/api/threat/ack", json)) enqueueJson("/api/threat/ack", json) }
    }

    private fun wsUrl(): String {
        val base = httpBase()
        val scheme = if (base.startsWith("https")) "wss://" else "ws://"
        val host = base.substringAfter("://")
        val dev = URLEncoder.encode(container.deviceId, "UTF-8")
        return "${scheme}${host}/ws?device=$dev"
    }

    private fun httpBase(): String = SERVER_URL.trimEnd(*charArrayOf())

    // ============ офлайн-очередь ============

    /** Положить файл в офлайн-очередь. */
    fun enqueueMedia(kind: String, file: File, metaJson: String) {
        // The empty URL marks a media item. flushQueue tells item types apart by filePath, not by
        // url.
        queue.push(PendingItem(UUID.randomUUID().toString(), kind, file.absolutePath, metaJson, ""))
    }

    /** Положить мета-запрос в очередь (отправка не удалась). */
    fun enqueueJson(urlPath: String, json: String) {
        // A null kind and a null filePath send this item down the JSON branch of flushQueue.
        queue.push(PendingItem(UUID.randomUUID().toString(), null, null, json, urlPath))
    }

    /** Дренаж очереди — при появлении связи (из WS onOpen). Элементы по порядку. */
    private suspend fun flushQueue() = queueMutex.withLock {
        // Items are tried in stored order, and the first failure stops the pass, so later items
        // wait behind it until the next socket open.
        for (item in queue.readAll()) {   // читаем сохранённую очередь
            if (item.filePath != null) {
                val f = File(item.filePath)
                // A file that no longer exists is dropped from the queue instead of blocking
                // everything behind it.
                if (!f.exists()) { queue.remove(item.id); continue }
                // A null kind is uploaded as a photo.
                val ok = uploadMedia(item.kind ?: "photo", f, item.meta)
                if (ok) f.delete()
                // The local file is deleted only after a successful upload. On failure the item
                // and its file stay for the next flush.
                if (!ok) break                        // сеть ещё плоха — прекращаем
            } else {
                if (!postJson(item.url, item.meta)) break
            }
            // Removal happens only after the server accepted the item.
            queue.remove(item.id)
        }
    }
}
