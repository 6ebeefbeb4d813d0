package com.example.sophiaquest.space.ui.rocket

/**
 * Private to this file; outcomes of a Mars throw: aiming, in flight, then missed or caught.
 */
private enum class MarsState { AIMING, FLYING, MISSED, CAUGHT }
