/*
 * Declares five flight states, listed from ON_PAD through ASCENDING, FLYING and PARACHUTE to
 * ORBITING.
 */
package com.example.sophiaquest.space.ui.rocket

internal enum class FlightState { ON_PAD, ASCENDING, FLYING, PARACHUTE, ORBITING }
