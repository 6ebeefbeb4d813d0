/*
 * A closed set of four mascot moods, so a when over them needs no else branch.
 */
package com.example.sophiaquest.data

sealed interface MascotState {
    data object Content : MascotState
    data object Playful : MascotState
    data object Sleepy : MascotState
    data object Excited : MascotState
}
