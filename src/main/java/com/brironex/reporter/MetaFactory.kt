package com.brironex.reporter

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The JSON meta sent with every post: device, name, time, location and orientation. */
object MetaFactory {
    fun sample(c: Container, kind: String, file: String? = null, videoId: String? = null, tMs: Long? = null): JSONObject {
        val o = JSONObject()
            .put("kind", kind)
            .put("device", c.deviceId)
            .put("name", c.settings.flow.value.name)
            .put("time", Instant.now().toString())
            .put("file", file)
            .put("videoId", videoId)
            .put("tMs", tMs)
        c.location.value?.let { o.put("lat", it.latitude).put("lon", it.longitude).put("acc", it.accuracy.toDouble()) }
        c.orientation.latest?.let {
            o.put("heading", it.heading)
                .put("bearingCamera", it.bearingCamera)
                .put("bearingTop", it.bearingTop)
                .put("elevation", it.elevation)
                .put("angleToEarthAxis", it.angleToEarthAxis)
        }
        return o
    }

    fun videoFinal(c: Container, fileName: String, samples: List<JSONObject>, durationMs: Long): JSONObject =
        sample(c, "video", fileName).put("durationMs", durationMs).put("track", JSONArray(samples))

    fun heartbeat(c: Container, s: AppSettings): JSONObject =
        sample(c, "heartbeat").put("heartbeatMin", s.heartbeatMin).put("recording", c.recording.value)

    fun ack(c: Container, threatId: String): JSONObject = sample(c, "ack").put("threatId", threatId)
}
