/*
 * Records one completion of a task by taskId, with its date as a string and no stars awarded by
 * default.
 */
package com.example.sophiaquest.data

data class TaskCompletion(
    val id: Long = 0,
    val taskId: Long,
    val completionDate: String,
    val completionType: String = "ROUTINE",
    val status: String = "COMPLETED",
    val timestamp: Long = System.currentTimeMillis(),
    val starsAwarded: Int = 0,
    val awardedToDragonId: Long? = null
)
