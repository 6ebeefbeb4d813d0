/*
 * Names the four kinds a Particle can carry as its type.
 */
package com.example.sophiaquest.ui.kid

enum class ParticleType {
    SPARKLE, HEART, CRUMB, Z
}
