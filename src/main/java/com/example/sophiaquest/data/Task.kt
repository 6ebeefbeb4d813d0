/*
 * Holds a task's settings as an immutable data class; a new task defaults to daily, unarchived,
 * one star and zero cents.
 */
package com.example.sophiaquest.data

data class Task(
    val id: Long = 0,
    val title: String,
    val iconName: String,
    val isExtraJob: Boolean = false,
    val starReward: Int = 1,
    val rewardCents: Int = 0,
    val audioNotePath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isArchived: Boolean = false,
    val schedule: String = "DAILY",
    val reinforcementSchedule: String = "CONTINUOUS"
)
