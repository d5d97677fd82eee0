/*
 * Carries one contract milestone decoded by kotlinx.serialization; only the id must be present.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing fields become null; dates stay unparsed strings.
 */
@Serializable
data class MilestoneItemDto(
    val contractMilestoneId: Long,
    val name: String? = null,
    val statusCode: String? = null,
    val detailStatusCode: String? = null,
    val dueDate: String? = null,
    val completedAt: String? = null,
    val directionMemo: String? = null,
)
