/*
 * Pairs a completion ID with its reward in cents, checked when built.
 */
package com.example.sophiaquest.data

data class ApprovedCommission(
    val completionId: Long,
    val rewardCents: Int
) {
    init {
        // Zero is rejected here, while rewardCents may be zero.
        require(completionId > 0) { "Invalid completion ID" }
        require(rewardCents >= 0) { "Reward cents cannot be negative" }
    }
}
