/*
 * The progress states named by the status strings in the mastery and activity tables.
 */
package com.example.sophiaquest.data.literacy

enum class PaStatus {
    LOCKED,
    ACTIVE,
    MASTERED
}
