package com.example.sophiaquest.space.sky

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class OrientationProviderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager get() = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Rotation-vector values for a turn of [deg] about the world axis (x, y, z). */
    private fun rotation(deg: Double, x: Float, y: Float, z: Float): FloatArray {
        // A rotation vector is a unit quaternion: the axis times sin(θ/2), then cos(θ/2) as the
        // fourth value. The axis must have length 1. For 90° about x this gives (0.7071, 0, 0,
        // 0.7071).
        val s = Math.sin(Math.toRadians(deg) / 2).toFloat()
        return floatArrayOf(x * s, y * s, z * s, Math.cos(Math.toRadians(deg) / 2).toFloat())
    }

    @Test
    fun thePhonesBackBecomesTheLookDirection() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(manager).addSensor(sensor)
        val provider = OrientationProvider(context)
        // Each assertion follows a single event and uses a tolerance of 1e-3, so the pointing must
        // be taken from that one reading.
        provider.smoothing = 1f
        provider.start()
        fun send(values: FloatArray) = shadowOf(manager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build()
        )
        // upright phone facing north: device +Y up, back (-Z) to the north
        send(rotation(90.0, 1f, 0f, 0f))
        assertEquals(0f, provider.pointing.value!!.altitudeDeg, 1e-3f)
        // Due north may come back as a value just under 360. Folding into (-180, 180] lets
        // 359.9995 compare equal to 0.
        assertEquals(0f, provider.pointing.value!!.azimuthDeg.let { if (it > 180f) it - 360f else it }, 1e-3f)
        // turned 90° to the right about the vertical: facing east
        send(rotationOfUprightTurnedTo(-90.0))
        assertEquals(90f, provider.pointing.value!!.azimuthDeg, 1e-2f)
        provider.stop()
        // Stopping must clear the pointing, not leave the last reading in place.
        assertNull(provider.pointing.value)
    }

    /** Upright (tilted 90° about east), then turned about up by [yawDeg] (negative: toward east). */
    private fun rotationOfUprightTurnedTo(yawDeg: Double): FloatArray {
        // In the product a * b, b acts first. So the phone is stood upright, and then the whole of
        // it is turned about the world's up axis.
        val a = rotation(yawDeg, 0f, 0f, 1f); val b = rotation(90.0, 1f, 0f, 0f)
        // quaternion product a * b, with (x, y, z, w) layout
        val (ax, ay, az, aw) = a.toList(); val (bx, by, bz, bw) = b.toList()
        return floatArrayOf(
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz,
        )
    }

    @Test
    fun withoutARotationSensorThereIsNoPointing() {
        val provider = OrientationProvider(context)
        // Robolectric's sensor manager lists no sensors unless one is added. start() must still
        // return normally and leave the pointing null.
        assertFalse(provider.hasSensor)
        provider.start()
        assertNull(provider.pointing.value)
    }
}
