/*
 * Renders a diagnostic screen that reads device orientation from an OrientationProvider and shows
 * it both as numbers and as a drawn dial. The provider is created once, started when the screen
 * resumes and stopped on pause or disposal. Its pointing flow is collected as state, so each new
 * reading recomposes the screen. Without a sensor, only the header and an error message appear.
 * Otherwise the readout, usage text and a Canvas follow; the needle and altitude ring are drawn
 * only once a reading exists.
 */
package com.example.sophiaquest.space.ui.spike

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.example.sophiaquest.space.sky.OrientationProvider
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.IceBlue
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sensor spike: shows whether the rotation-vector sensor yields sane az/alt.
 * The live readout is the main check; the compass needle and altitude ring
 * give a visual "feel" check.
 */
@Composable
fun SensorSpikeScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember keeps one provider across recompositions; without it each recomposition would build
    // a fresh provider, and the collected flow and the start/stop calls could refer to different
    // instances.
    val provider = remember { OrientationProvider(context) }
    val pointing by provider.pointing.collectAsState()

    // Subscribe only while the screen is resumed (sensors off in background).
    LifecycleResumeEffect(Unit) {
        provider.start()
        onPauseOrDispose { provider.stop() }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(SpaceSurface, CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Text("⬅️", fontSize = 20.sp) }
            Text("Sensor Spike 🧭", style = MaterialTheme.typography.headlineMedium)
        }

        if (!provider.hasSensor) {
            Text(
                "No rotation-vector sensor on this device.\nSky View will use drag mode only.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium,
            )
            // Leaves the Column content early, so the readout and the Canvas are never emitted
            // when the sensor is absent.
            return@Column
        }

        // Copied into a local val because the delegated pointing property cannot be smart-cast; p
        // is then non-null inside the null checks in both the Text and the Canvas lambda.
        val p = pointing
        Text(
            text = if (p == null) "Waiting for sensor…"
            else "Azimuth  %.1f°\nAltitude %.1f°".format(p.azimuthDeg, p.altitudeDeg),
            color = StarGold,
            fontSize = 34.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "Hold the phone up like a window.\n" +
                "Azimuth: 0 = magnetic north (true-north correction happens in Sky View), 90 = east.\n" +
                "Altitude: 0 = horizon, 90 = straight up.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Compass: the gold line points along the azimuth the phone faces.
        // The ring is a rough "horizon dial".
        Canvas(modifier = Modifier.fillMaxWidth().height(280.dp)) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Dividing by 2.4 rather than 2 leaves a margin around the dial; on a 1000×700 px
            // canvas r is about 291.7 px.
            val r = minOf(size.width, size.height) / 2.4f
            drawCircle(
                color = SpaceSurface,
                radius = r,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = IceBlue.copy(alpha = 0.5f),
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = 4f),
            )
            if (p != null) {
                val angle = Math.toRadians(p.azimuthDeg.toDouble())
                // sin gives the x offset and negative cos the y offset, because canvas y grows
                // downward. Azimuth 0 puts the tip 0.9r straight above the centre, and 90 puts it
                // 0.9r to the right.
                val end = Offset(
                    cx + (sin(angle) * r * 0.9).toFloat(),
                    cy - (cos(angle) * r * 0.9).toFloat(),
                )
                drawLine(StarGold, Offset(cx, cy), end, strokeWidth = 8f)
                // Altitude shown as the radius of an inner ring.
                val frac = ((p.altitudeDeg + 90f) / 180f).coerceIn(0f, 1f)
                // frac maps altitude −90..90 onto 0..1, and coerceIn clamps any out-of-range
                // reading. The radius therefore runs from 0.12r at −90, through 0.37r at 0, to
                // 0.62r at 90.
                drawCircle(
                    color = StarGold.copy(alpha = 0.7f),
                    radius = r * 0.12f + r * 0.5f * frac,
                    center = Offset(cx, cy),
                    style = Stroke(width = 6f),
                )
            }
        }
    }
}
