package com.brironex.reporter.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.brironex.reporter.Geo
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Отслеживает ориентацию телефона и перечисляет сразу несколько углов:
 *
 *  1) Азимут ЗРЕНИЯ (телефон у глаза) — куда сейчас смотрит камера.
 *  2) Азимут ВЕРХНЕГО ТОРЦА.
 *  3) Угол ОСИ УДЕРЖАНИЯ относительно оси Земли: angleToEarthAxis = 90°−|наклон камеры|.
 *     0° — ось смотрит в зенит/надир, 90° — в горизонт.
 *
 * Плюс сглаженный heading — азимут того из двух векторов, что ближе к горизонтали.
 */
class OrientationTracker(context: Context) : SensorEventListener {

    /**
     * Falls back to the game rotation vector, which ignores the magnetic field, so azimuths may
     * then be relative rather than from true north.
     */
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? =
        sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    val available: Boolean get() = sensor != null

    data class Attitude(
        val bearingCamera: Double?,  // куда смотрит зрение (азимут)
        val bearingTop: Double?,     // азимут верхнего торца
        val elevation: Double?,      // наклон оси зрения к горизонту (горизонт=0°, зенит/надир=±90°)
        val angleToEarthAxis: Double?, // угол оси к ОСИ ЗЕМЛИ = 90−|elevation|; 0° точно, 90° в горизонт
        val heading: Double?,        // сглаженный угол принятого удержания («куда держу камеру»)
    )

    /**
     * Written on the sensor callback thread; volatile so readers on other threads see the newest
     * instance.
     */
    @Volatile
    var latest: Attitude? = null
        private set

    private var lastTs = 0L
    private var lastHeading: Double? = null

    fun start() {
        sensor?.let { runCatching { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) } }
    }

    fun stop() {
        runCatching { sm.unregisterListener(this) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR &&
            event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR
        ) return
        // Timestamps are in nanoseconds, so 40 ms is the minimum gap. lastTs starts at 0, so the
        // first event always passes.
        if (event.timestamp - lastTs < 40_000_000L) return // не чаще ~25 раз в секунду
        lastTs = event.timestamp

        val r = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(r, event.values)

        // Ось зрения (камера −Z) в ЗЕМНЫХ координатах: третий столбец матрицы.
        val ex = -r[2].toDouble(); val ny = -r[5].toDouble(); val up = -r[8].toDouble()

        // Азимут зрения — только если ось камеры не смотрит почти вертикально.
        val hCam = hypot(ex, ny)
        // Below 0.08 the axis is within about 4.6° of vertical and atan2 swings wildly, so no
        // azimuth is reported.
        val bearingCam = if (hCam > 0.08) Geo.norm360(Math.toDegrees(atan2(ex, ny))) else null

        // Верхний торец (ось +Y устройства) в ЗЕМНЫХ координатах: второй столбец матрицы.
        val tx = r[1].toDouble(); val ty = r[4].toDouble()
        val hUp = hypot(tx, ty)
        val bearingTop = if (hUp > 0.08) Geo.norm360(Math.toDegrees(atan2(tx, ty))) else null

        // Сглаживание принятого угла: берём вектор с бОльшей горизонтальностью и гасим дёрганье.
        val useCam = bearingCam != null && (bearingTop == null || hCam >= hUp)
        val raw = if (useCam) bearingCam else bearingTop
        val heading = raw?.let { cur ->
            lastHeading?.let { last ->
                val d = ((cur - last + 540) % 360) - 180
                // d is the signed shortest turn in [-180, 180). For last=350 and cur=10, d=20,
                // giving 357 rather than a sweep through 180.
                Geo.norm360(last + 0.35 * d)
            } ?: cur
        }
        // A null raw value clears the history, so the next valid reading is taken unsmoothed.
        lastHeading = heading

        // Наклон оси зрения к горизонту: 0°=горизонт, ±90°=зенит/надир.
        val elev = Math.toDegrees(Math.asin(up.coerceIn(-1.0, 1.0)))
        // Угол оси к ОСИ ЗЕМЛИ: 90° минус наклон камеры. 0° = ровно вертикально.
        val angleToEarthAxis = 90.0 - abs(elev)

        latest = Attitude(
            bearingCamera = bearingCam,
            bearingTop = bearingTop,
            elevation = elev,
            angleToEarthAxis = angleToEarthAxis,
            heading = heading,
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
