/*
 * Declares three sky modes as an enum, a closed set that a Kotlin when expression can match
 * exhaustively.
 */
package com.example.sophiaquest.space.ui.sky

internal enum class SkyMode { DRAG, SENSOR, AR }
