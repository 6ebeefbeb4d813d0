/*
 * Room row for one money movement in a jar. The DAO derives a jar's balance by summing amountCents
 * over the rows with the same jarType.
 */
package com.example.sophiaquest.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ledger_entries")
data class LedgerEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jarType: String,
    val amountCents: Int,
    val transactionType: String,
    val approvedCompletionId: Long? = null,
    val note: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
