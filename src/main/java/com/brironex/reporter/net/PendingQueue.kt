package com.brironex.reporter.net

import android.content.Context
import java.io.File
import org.json.JSONObject

/** What failed to send: a media file (kind, filePath) or a JSON post to url. */
data class PendingItem(val id: String, val kind: String?, val filePath: String?, val meta: String, val url: String)

/** The offline queue on disk: one JSON line an item, in the order pushed. */
class PendingQueue(ctx: Context) {
    private val file = File(ctx.filesDir, "pending_queue.jsonl")

    @Synchronized
    fun push(item: PendingItem) = file.appendText(line(item))

    @Synchronized
    fun readAll(): List<PendingItem> = if (!file.exists()) emptyList() else file.readLines().filter { it.isNotBlank() }.map {
        val o = JSONObject(it)
        PendingItem(o.getString("id"), o.optString("kind", null), o.optString("filePath", null), o.getString("meta"), o.getString("url"))
    }

    @Synchronized
    fun remove(id: String) = file.writeText(readAll().filter { it.id != id }.joinToString("") { line(it) })

    private fun line(i: PendingItem) = JSONObject().put("id", i.id).put("kind", i.kind).put("filePath", i.filePath)
        .put("meta", i.meta).put("url", i.url).toString() + "\n"
}
