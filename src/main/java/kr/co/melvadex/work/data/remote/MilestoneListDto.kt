/*
 * Serializable payload carrying milestone items alongside contract progress notes.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Either list missing from the input decodes as empty through its default.
 */
@Serializable
data class MilestoneListDto(
    val items: List<MilestoneItemDto> = emptyList(),
    val progressNotes: List<ContractProgressNoteItemDto> = emptyList(),
)
