/*
 * Wraps CameraX for the back camera: bind obtains the provider asynchronously and binds preview,
 * image-capture and video-capture use cases, so takePhoto and startRecording only toast "not
 * ready" until that finishes. Recorder events delivered on the main executor drive recUi and a
 * one-second tick coroutine, whose track samples accumulate in samples and are attached to the
 * final video meta. Each finished file is uploaded on ioScope and, if that fails, queued through
 * container.api, with the toast posted back on the main thread. shutter and setMode check recUi,
 * so photos and mode changes are ignored while a recording is active, and release ends everything.
 */
package com.brironex.reporter.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.brironex.reporter.Container
import com.brironex.reporter.MetaFactory
import java.io.File
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Управляет CameraX (фото + видео), шлёт готовые файлы на сервер,
 * а во время записи видео периодически пишет «точку трека».
 * При неудачной отправке файл уходит в очередь.
 */
class CameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    val container: Container,
) {
    private val TAG = "VZOR-Cam"
    /**
     * Main.immediate scope for UI state and ticks; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Background scope for uploads and queue writes, also under a SupervisorJob.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * All CameraX callbacks and recorder events run here, so recording, samples and recUi are only
     * touched on the main thread.
     */
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)

    /**
     * Created on first use, so the directory exists before any output file is made.
     */
    private val mediaDir: File by lazy { File(context.filesDir, "media").apply { mkdirs() } }

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from start until the Finalize event; startRecording uses it to refuse a second
     * recording.
     */
    private var recording: Recording? = null
    private var tickJob: Job? = null

    val mode = MutableStateFlow(CamMode.PHOTO)
    val recUi = MutableStateFlow<RecUi>(RecUi.Idle)
    var onToast: ((String) -> Unit)? = null

    // Пойнты, привязанные к текущей записи (уходят со stop-видео в meta).
    private var videoFileName: String? = null
    /**
     * Needs no locking because ticks (mainScope) and Finalize (mainExecutor) both run on the main
     * thread; cleared on each start and copied with toList when finalizing.
     */
    private val samples = mutableListOf<JSONObject>()

    fun bind(preview: PreviewView) {
        val future = ProcessCameraProvider.getInstance(context)
        // Runs once the provider future completes; future.get() rethrows an initialization
        // failure, which is caught here.
        future.addListener({
            try {
                bindCamera(future.get(), preview)
            } catch (e: Exception) {
                Log.e(TAG, "camera init error", e)
                onToast?.invoke("Ошибка камеры: ${e.message ?: ""}")
            }
        }, mainExecutor)
    }

    private fun bindCamera(provider: ProcessCameraProvider, preview: PreviewView) {
        cameraProvider = provider
        // Clearing first means calling bind again replaces the use cases instead of adding more,
        // which could exceed what the camera supports.
        provider.unbindAll()
        val selector = CameraSelector.DEFAULT_BACK_CAMERA
        // display is null when the view is not attached yet; rotation then defaults to 0 and is
        // applied only to still photos.
        val rotation = preview.display?.rotation ?: Surface.ROTATION_0

        val previewUse = Preview.Builder().build().apply { setSurfaceProvider(preview.surfaceProvider) }
        val imgUse = ImageCapture.Builder().setTargetRotation(rotation).build()
        // Asks for HD, falling back to lower qualities and then to anything above SD if HD is
        // unavailable.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.HD,
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                )
            ).build()
        val vidUse = VideoCapture.withOutput(recorder)

        imageCapture = imgUse
        videoCapture = vidUse
        try {
            provider.bindToLifecycle(lifecycleOwner, selector, previewUse, imgUse, vidUse)
        } catch (e: Exception) {
            Log.e(TAG, "bindToLifecycle failed", e)
            onToast?.invoke("Не удалось запустить камеру")
        }
    }

    // ------------------------------------------------------------------ PHOTO
    fun takePhoto() {
        val capture = imageCapture ?: run { onToast?.invoke("Камера ещё не готова"); return }
        val out = newMediaFile("jpg")
        // Meta is built when the shutter is pressed, before the image is saved, so the sample
        // reflects that moment.
        val meta = MetaFactory.sample(container, "photo", out.name).toString()
        val opts = ImageCapture.OutputFileOptions.Builder(out).build()
        capture.takePicture(opts, mainExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                // onImageSaved runs on the main executor, so the network work is moved to ioScope.
                ioScope.launch {
                    val ok = container.api.uploadMedia("photo", out, meta)
                    if (!ok) container.api.enqueueMedia("photo", out, meta)
                    withContext(Dispatchers.Main) {
                        onToast?.invoke(if (ok) "Фото отправлено на сервер" else "Нет связи: фото в очереди")
                    }
                }
            }

            override fun onError(e: ImageCaptureException) {
                onToast?.invoke("Ошибка фото: ${e.message ?: ""}")
                // Removes the partial output so it is never uploaded or left in mediaDir.
                out.delete()
            }
        })
    }

    // ------------------------------------------------------------------ VIDEO
    @SuppressLint("MissingPermission") // без RECORD_AUDIO пишем без звука
    fun startRecording() {
        val capture = videoCapture ?: run { onToast?.invoke("Камера ещё не готова"); return }
        if (recording != null) return
        val out = newMediaFile("mp4")
        // Stored so the tick samples and the final meta share one video id.
        videoFileName = out.name
        samples.clear()

        // Audio is enabled only with the permission granted; otherwise the video is recorded
        // silently.
        val canAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        // If preparation throws, recording stays null, so the next shutter press simply tries
        // again.
        val pendingWithAudio = try {
            val options = FileOutputOptions.Builder(out).build()
            val pending = capture.output.prepareRecording(context, options)
            if (canAudio) pending.withAudioEnabled() else pending
        } catch (e: Exception) {
            Log.e(TAG, "prepareRecording", e)
            onToast?.invoke("Не удалось начать запись: ${e.message ?: ""}")
            return
        }
        // The recorder calls onVideoEvent on the main thread for every state change of this
        // recording.
        recording = pendingWithAudio.start(mainExecutor) { event -> onVideoEvent(event, out) }
    }

    private fun onVideoEvent(event: VideoRecordEvent, out: File) {
        // Pause, Resume and Status are ignored; the on-screen timer comes from the tick counter,
        // not from recorder stats.
        when (event) {
            is VideoRecordEvent.Start -> { recUi.value = RecUi.Recording(0); startTicks() }
            is VideoRecordEvent.Pause, is VideoRecordEvent.Resume, is VideoRecordEvent.Status -> Unit
            is VideoRecordEvent.Finalize -> {
                // Cleared first so shutter can start a new recording even while the upload below
                // is still running.
                recording = null
                stopTicks()
                recUi.value = RecUi.Idle
                // Nanoseconds to milliseconds, e.g. 12_500_000_000 ns gives 12500 ms.
                val durationMs = event.recordingStats.recordedDurationNanos / 1_000_000
                val fileName = videoFileName ?: out.name
                // On error the file is queued directly without an upload attempt.
                if (event.hasError()) {
                    // Частичный файл тоже пытаемся отправить — в очередь.
                    val meta = MetaFactory.videoFinal(container, fileName, samples.toList(), durationMs).toString()
                    ioScope.launch {
                        container.api.enqueueMedia("video", out, meta)
                    }
                    onToast?.invoke("Запись прервана (файл в очереди)")
                } else {
                    val meta = MetaFactory.videoFinal(container, fileName, samples.toList(), durationMs).toString()
                    // Successful recordings try a direct upload first and are queued only if it
                    // fails.
                    ioScope.launch {
                        val ok = container.api.uploadMedia("video", out, meta)
                        if (!ok) container.api.enqueueMedia("video", out, meta)
                        withContext(Dispatchers.Main) {
                            onToast?.invoke(if (ok) "Видео отправлено на сервер" else "Нет связи: видео в очереди на отправку")
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    private fun startTicks() {
        // Captured once, so every sample of this recording carries the same id.
        val vidId = videoFileName ?: "video"
        tickJob = mainScope.launch {
            var sec = 0
            // Runs until stopTicks cancels the job; delay is the cancellation point.
            while (isActive) {
                delay(1000)
                sec += 1
                recUi.value = RecUi.Recording(sec)
                // Fires at seconds 5, 10, 15…, giving tMs of 5000, 10000, 15000.
                if (sec % 5 == 0) {
                    // «Точка трека» во время записи каждые 5 с.
                    val s = MetaFactory.sample(container, "track", videoId = vidId, tMs = sec * 1000L)
                    // Added before posting, so the final video meta contains the point even if the
                    // post fails.
                    samples.add(s)
                    val body = s.toString()
                    // Each point is posted on its own and queued on failure, independently of the
                    // video upload.
                    ioScope.launch {
                        val ok = container.api.postJson("/api/track", body)
                        if (!ok) container.api.enqueueJson("/api/track", body)
                    }
                }
            }
        }
    }

    private fun stopTicks() { tickJob?.cancel(); tickJob = null }

    /**
     * Stopping is asynchronous; state is reset only when the Finalize event arrives.
     */
    fun stopRecording() { recording?.stop() }

    /** Общая кнопка «спуск»: фото или старт/стоп видео. */
    fun shutter() {
        when (mode.value) {
            // In photo mode the shutter does nothing while recUi is not Idle.
            CamMode.PHOTO -> if (recUi.value == RecUi.Idle) takePhoto()
            CamMode.VIDEO -> when (recUi.value) {
                RecUi.Idle -> startRecording()
                is RecUi.Recording -> stopRecording()
            }
        }
    }

    /**
     * Mode changes are dropped while recording, so shutter cannot switch to photo mid-recording.
     */
    fun setMode(m: CamMode) { if (recUi.value == RecUi.Idle) mode.value = m }

    fun release() {
        // Exceptions from stop and unbind are swallowed so that the ticks and scopes below are
        // still cancelled. Cancelling ioScope also abandons uploads still in flight, and the
        // controller cannot launch work afterwards. A recording that is still to finalize keeps
        // ioScope, so its file is still uploaded or queued.
        val finalizing = recording != null
        try { recording?.stop(); cameraProvider?.unbindAll() } catch (e: Exception) {}
        stopTicks()
        mainScope.cancel()
        if (!finalizing) ioScope.cancel()
    }

    private fun newMediaFile(ext: String): File {
        // Instant text with colons and dots turned into dashes and T into an underscore; take(23)
        // keeps whole seconds plus three fraction digits, dropping the trailing Z, while a
        // whole-second instant keeps its Z. Two calls within the same millisecond give the same
        // name.
        val stamp = Instant.now().toString().replace(":", "-").replace("T", "_").replace(".", "-").take(23)
        return File(mediaDir, "vzor_$stamp.$ext")
    }
}
