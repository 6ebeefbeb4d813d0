/*
 * Enumerates four nook states: idle, feeding, toy active and napping.
 */
package com.example.sophiaquest.ui.kid

enum class NookState {
    IDLE,
    FEEDING,
    TOY_ACTIVE,
    NAPPING
}
