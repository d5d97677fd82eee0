/*
 * Carries one contract milestone record, pairing contract identifiers with the milestone's codes,
 * dates and memo, for kotlinx.serialization.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails if contractId or contractMilestoneId is missing; every other field falls back to
 * null, and dates stay unparsed strings.
 */
@Serializable
data class MobileWorkStatusMilestoneItemDto(
    val contractId: Long,
    val managementNo: String? = null,
    val contractNo: String? = null,
    val contractName: String? = null,
    val projectName: String? = null,
    val contractMilestoneId: Long,
    val code: String? = null,
    val name: String? = null,
    val statusCode: String? = null,
    val detailStatusCode: String? = null,
    val scheduledDate: String? = null,
    val dueDate: String? = null,
    val completedAt: String? = null,
    val directionMemo: String? = null,
)
