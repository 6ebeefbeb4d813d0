package com.example.sophiaquest.space.sky

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Converts the phone's spatial attitude to (azimuth, altitude) of the look
 * direction, smoothed for a calm reticle.
 *
 * Uses the **rotation vector** sensor (11), which reports the device
 * orientation in the world frame (x=East, y=North, z=Up).
 *
 * **Smoothing.** The unit look-vector is low-passed with an exponential blend:
 * `smooth += (raw − smooth) * smoothing` per sample, then converted to
 * azimuth/altitude. Alpha is configurable.
 */
class OrientationProvider(context: Context) : SensorEventListener {

    /**
     * The cast assumes the sensor service is always present on Android; getDefaultSensor below may
     * still return null, which every use handles.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    /** True if this device has a rotation-vector sensor. */
    val hasSensor: Boolean = rotationSensor != null

    /**
     * Smoothing factor in (0, 1]. Higher = livelier (less lag, more jitter);
     * lower = calmer.
     */
    @Volatile
    var smoothing = DEFAULT_SMOOTHING

    /**
     * Rotation in degrees applied to the device's right/up axes to obtain the
     * camera's right/up axes. Default: 90°.
     */
    @Volatile
    var sensorOrientationDeg: Int = 90

    /**
     * Null until the first usable sample and again after stop, so collectors can tell "no reading"
     * from a real direction.
     */
    private val _pointing = MutableStateFlow<Pointing?>(null)
    val pointing: StateFlow<Pointing?> = _pointing

    /** Raw (unsmoothed) phone→sky attitude basis for the camera-mode 3-D model. */
    private val _cameraBasis = MutableStateFlow<CameraBasis?>(null)
    val cameraBasis: StateFlow<CameraBasis?> = _cameraBasis

    /**
     * Starts at HIGH and is only lowered by onAccuracyChanged; stop restores it so a new session
     * does not inherit an old low reading.
     */
    private val _accuracy = MutableStateFlow(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
    val accuracy: StateFlow<Int> = _accuracy

    /**
     * Row-major 3x3 world-from-device matrix filled in place on each sample, so no allocation per
     * event.
     */
    private val rotationMatrix = FloatArray(9)

    // Exponentially-smoothed unit look-vector (avoids azimuth-wrap math).
    private var smoothX = 0f
    private var smoothY = 0f
    private var smoothZ = 0f
    /**
     * False means the next sample seeds the filter directly instead of blending from the zero
     * vector.
     */
    private var primed = false
    private var running = false

    /** Requested sensor delay. Starts at [DEFAULT_DELAY]. */
    @Volatile
    private var currentDelay = DEFAULT_DELAY

    /**
     * Does nothing beyond setting running when the device has no rotation-vector sensor; calling
     * it twice registers the same listener again.
     */
    fun start() {
        running = true
        rotationSensor?.let {
            sensorManager.registerListener(this, it, currentDelay)
        }
    }

    /**
     * Change the sensor sample rate. If the provider is already running, the
     * listener is re-registered at the new rate immediately.
     */
    fun setSampleRate(delay: Int) {
        // Skipping an unchanged rate avoids a needless unregister/register cycle.
        if (delay == currentDelay) return
        currentDelay = delay
        if (running) {
            rotationSensor?.let { sensor ->
                // Re-register so the new rate takes effect.
                sensorManager.unregisterListener(this)
                sensorManager.registerListener(this, sensor, delay)
            }
        }
    }

    fun stop() {
        running = false
        sensorManager.unregisterListener(this)
        // Clearing primed makes the first sample after a restart seed the filter instead of
        // blending toward a stale direction.
        primed = false
        // Mark the reading stale so the last sample doesn't linger after stop.
        _pointing.value = null
        _cameraBasis.value = null
        // Reset accuracy to its initial value for the next session.
        _accuracy.value = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Guards against events from any other sensor registered to this listener.
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // Device -Z (look direction out the back of the phone) mapped into
        // the world frame (x=East, y=North, z=Up).
        val forward = Vec3(
            -rotationMatrix[2].toDouble(),
            -rotationMatrix[5].toDouble(),
            -rotationMatrix[8].toDouble()
        )

        // Camera right/up: the device right/up axes rotated by sensorOrientationDeg.
        // Column 0 of the row-major matrix is the device +X axis expressed in world coordinates.
        val devRight = Vec3(
            rotationMatrix[0].toDouble(),
            rotationMatrix[3].toDouble(),
            rotationMatrix[6].toDouble()
        )
        val devUp = Vec3(
            rotationMatrix[1].toDouble(),
            rotationMatrix[4].toDouble(),
            rotationMatrix[7].toDouble()
        )
        // With the default 90°, cos = 0 and sin = 1, so camRight = devUp and camUp = -devRight.
        val theta = Math.toRadians(sensorOrientationDeg.toDouble())
        val cosA = kotlin.math.cos(theta)
        val sinA = kotlin.math.sin(theta)
        // Normalized to absorb float drift; the rotation keeps the two axes perpendicular.
        val camRight = (devRight * cosA + devUp * sinA).normalized()
        val camUp = (devUp * cosA - devRight * sinA).normalized()
        // The camera basis uses the raw sample, so it reacts without the lag of the smoothed
        // pointing.
        _cameraBasis.value = CameraBasis(forward.normalized(), camRight, camUp)

        // Smoothed look direction for Pointing.
        val rawX = -rotationMatrix[2]
        val rawY = -rotationMatrix[5]
        val rawZ = -rotationMatrix[8]

        // The first sample is copied as-is; blending from zero would make the reticle sweep in
        // from an arbitrary direction.
        if (!primed) {
            smoothX = rawX; smoothY = rawY; smoothZ = rawZ; primed = true
        } else {
            // Higher alpha tracks faster, lower alpha smooths out jitter.
            val a = smoothing
            smoothX += (rawX - smoothX) * a
            smoothY += (rawY - smoothY) * a
            smoothZ += (rawZ - smoothZ) * a
        }

        // Blending unit vectors shortens them, for example halfway between opposite directions
        // gives length 0, so it is renormalized before the angles are taken.
        val h = Math.sqrt((smoothX * smoothX + smoothY * smoothY + smoothZ * smoothZ).toDouble()).toFloat()
        // A near-zero average has no defined direction; the previous pointing value is kept.
        if (h < 1e-6f) return
        val x = smoothX / h
        val y = smoothY / h
        val z = smoothZ / h

        // atan2(east, north) gives the bearing clockwise from north, for example x=1, y=0 gives 90
        // (east); negative results are moved into [0, 360).
        var az = Math.toDegrees(atan2(x.toDouble(), y.toDouble())).toFloat()
        if (az < 0f) az += 360f
        // Clamp guards asin against rounding slightly outside [-1, 1].
        val alt = Math.toDegrees(asin(z.toDouble().coerceIn(-1.0, 1.0))).toFloat()
        _pointing.value = Pointing(azimuthDeg = az, altitudeDeg = alt)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type ==
            Sensor.TYPE_ROTATION_VECTOR
        ) {
            _accuracy.value = accuracy
        }
    }

    companion object {
        /** Default smoothing factor. */
        const val DEFAULT_SMOOTHING = 0.18f

        /** Smoothing for AR: 1.0 applies each sample directly, without smoothing. */
        const val AR_SMOOTHING = 1.0f

        /** Default sample delay: GAME rate. */
        val DEFAULT_DELAY = SensorManager.SENSOR_DELAY_GAME

        /** AR sample delay: FASTEST. */
        val AR_DELAY = SensorManager.SENSOR_DELAY_FASTEST

    }
}
