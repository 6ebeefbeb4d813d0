package com.example.sophiaquest.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key/value row of the settings table; every value is stored as a string.
 */
@Entity(tableName = "settings")
data class Setting(
    @PrimaryKey val key: String,
    val value: String?
)
