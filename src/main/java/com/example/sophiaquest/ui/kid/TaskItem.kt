/*
 * Bundles a Task with two flags: whether it is completed and whether it awaits approval.
 */
package com.example.sophiaquest.ui.kid

import com.example.sophiaquest.data.Task

data class TaskItem(
    val task: Task,
    val isCompleted: Boolean,
    val isPendingApproval: Boolean
)
