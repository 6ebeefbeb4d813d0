package com.example.sophiaquest.space.sky

/**
 * Where the phone is aimed, reduced to what the sky renderer needs:
 *
 *  * [azimuthDeg]: compass bearing in **[0, 360)**, measured east of
 *    north (0 = N, 90 = E, 180 = S, 270 = W), as a continuous value.
 *  * [altitudeDeg]: degrees above the horizon, in **[-90, 90]** (+90 =
 *    straight up, 0 = horizon, -90 = straight down toward the nadir).
 */
data class Pointing(val azimuthDeg: Float, val altitudeDeg: Float)
