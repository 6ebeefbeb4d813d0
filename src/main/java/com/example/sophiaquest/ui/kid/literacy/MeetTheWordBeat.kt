/*
 * Ordered steps of the meet-the-word flow, which advanceBeat walks in declaration order.
 */
package com.example.sophiaquest.ui.kid.literacy

enum class MeetTheWordBeat {
    LOADING, CONTEXT, SOUND_OUT, HEART_REVEAL, BLEND_SWIPE, MEANING_CHECK, DONE
}
