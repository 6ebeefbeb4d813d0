/*
 * One dragon's hatch record: earned and required stars (required defaults to 10), null-default
 * hatch and graduation timestamps, an allowance-paid flag, and stage and status strings starting
 * as EGG and ACTIVE.
 */
package com.example.sophiaquest.data

data class DragonHatchProgress(
    val id: Long = 0,
    val dragonName: String,
    val dragonType: String,
    val requiredStars: Int = 10,
    val earnedStars: Int = 0,
    val isHatched: Boolean = false,
    val hatchTimestamp: Long? = null,
    val isAllowancePaid: Boolean = false,
    val stage: String = "EGG",
    val status: String = "ACTIVE",
    val graduatedTimestamp: Long? = null,
    val grewUpOnRoutines: String? = null,
    val skyStarsCount: Int = 0
)
