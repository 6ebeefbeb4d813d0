package com.example.sophiaquest.space.ui.rocket

/**
 * Outcomes of a Mars throw: aiming, in flight, then missed or caught.
 */
internal enum class MarsState { AIMING, FLYING, MISSED, CAUGHT }
