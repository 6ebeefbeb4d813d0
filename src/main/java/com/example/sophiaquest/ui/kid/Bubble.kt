/*
 * Holds one bubble's state; only position and the popped flag can change after creation.
 */
package com.example.sophiaquest.ui.kid

data class Bubble(
    val id: Int,
    var x: Float,
    var y: Float,
    val radius: Float,
    val speed: Float,
    val sinOffset: Float,
    val sinSpeed: Float,
    val spawnTime: Long,
    var isPopped: Boolean = false
)
