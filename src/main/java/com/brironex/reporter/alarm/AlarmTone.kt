/*
 * Plays a repeating alarm. start may set the alarm stream volume, take audio focus and pick a
 * vibrator, then a main-thread coroutine beeps and/or restarts a looping vibration every second.
 * The active flag pairs start with stop: a second start is ignored until stop runs, and stop
 * cancels the loop and releases the tone generator, vibration and focus. destroy stops and then
 * cancels the scope. Every platform call is wrapped, so a failure silently drops that part of the
 * alarm.
 */
package com.brironex.reporter.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Radar alarm: once per second a ToneGenerator beep on the alarm stream and/or a repeating
 * vibration waveform, until stopped.
 */
internal class AlarmTone(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * SupervisorJob keeps the scope usable after each loop job is cancelled; only destroy cancels
     * the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    private var toneGen: ToneGenerator? = null
    // Audio focus is requested only when sound is on.
    private var audioFocusRequest: AudioFocusRequest? = null
    @Volatile private var active = false

    private var vibrator: Vibrator? = null

    fun start(soundOn: Boolean, volume: Int, vibrateOn: Boolean) {
        if (active) return
        active = true
        // Clamped again, so a caller passing 0 or 9 still gets level 1 or 5.
        val level = volume.coerceIn(1, 5)

        // Vibrator first (always its own setting)
        if (vibrateOn) {
            try {
                vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                        .defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                }
            } catch (_: Exception) {
                vibrator = null
            }
        }

        // Sound section: setting volume + stream focus only when sound is actually on.
        if (soundOn) {
            try {
                // For example, with max 7 and level 3 the volume is (21 + 4) / 5 = 5, and level 5
                // always gives max.
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Map the 1..5 volume level onto the alarm stream's range, rounding up.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    (max * level + 4) / 5,
                    0,
                )
            } catch (_: Exception) {}

            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .build()
                // Kept so stop can abandon exactly this request; it is replaced on the next start
                // with sound on.
                audioFocusRequest = req
                audioManager.requestAudioFocus(req)
            } catch (_: Exception) {}
        }

        job = scope.launch {
            if (soundOn) {
                // Built inside the coroutine; if construction fails, gen is null and only
                // vibration runs.
                toneGen = try { ToneGenerator(AudioManager.STREAM_ALARM, 95) } catch (_: Exception) { null }
            }
            val gen = toneGen
            while (isActive) {
                if (soundOn && gen != null) {
                    try {
                        // A 900 ms tone inside the 1000 ms loop leaves a short gap between beeps.
                        gen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 900)
                    } catch (_: Exception) {}
                }
                if (vibrateOn) {
                    try {
                        // The waveform is 0 ms off, 700 ms on, 300 ms off, with repeat index 0, so
                        // it loops by itself; each pass of the loop restarts it.
                        vibrator?.vibrate(
                            VibrationEffect.createWaveform(longArrayOf(0, 700, 300), 0)
                        )
                    } catch (_: Exception) {}
                }
                delay(1000)
            }
        }
    }

    fun stop() {
        if (!active) return
        active = false
        // Cancelled first, so the loop stops starting new beeps and vibrations before the
        // resources below are released.
        job?.cancel()
        job = null
        // Released and cleared so the next start builds a fresh generator.
        try { toneGen?.stopTone(); toneGen?.release() } catch (_: Exception) {}
        toneGen = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        try {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (_: Exception) {}
    }

    fun destroy() {
        stop()
        // After this the scope accepts no new coroutines, so a later start sets active but runs no
        // beep or vibration loop.
        scope.cancel()
    }
}
