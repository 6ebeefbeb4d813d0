package com.example.sophiaquest.ui.kid.literacy

import com.example.sophiaquest.utils.Narrator

/**
 * Tells the child that the current item will come up again soon.
 */
internal suspend fun speakSeeAgainSoon(narrator: Narrator) {
    // Suspends until the narrator call returns; the wording is fixed and not tied to any item.
    narrator.speakText("We'll see this one again soon!")
}
