/*
 * Carries milestone counts grouped by status as a kotlinx.serialization data object.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Each count defaults to zero, so a field missing from decoded input reads as zero.
 */
@Serializable
data class MobileMilestoneStatusSummaryDto(
    val totalCount: Int = 0,
    val notStartedCount: Int = 0,
    val inProgressCount: Int = 0,
    val completedCount: Int = 0,
    val issueCount: Int = 0,
    val overdueCount: Int = 0
)
