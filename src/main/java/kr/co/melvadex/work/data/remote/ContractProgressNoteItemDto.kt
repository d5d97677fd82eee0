/*
 * One progress note decoded by kotlinx.serialization; only the note id is required, absent text
 * fields become empty strings and absent milestone, work and author fields become null.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ContractProgressNoteItemDto(
    val contractProgressNoteId: Long,
    val contractMilestoneId: Long? = null,
    val milestoneName: String? = null,
    val workName: String? = null,
    val noteTypeCode: String = "",
    val noteTypeName: String = "",
    val content: String = "",
    val authorName: String? = null,
    val createdAt: String = "",
)
