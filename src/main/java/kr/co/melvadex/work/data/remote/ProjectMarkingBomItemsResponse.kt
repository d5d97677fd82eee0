/*
 * Decodes one project with its items and an optional template, where an absent item list becomes
 * empty and an absent template becomes null.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProjectMarkingBomItemsResponse(
    val project: MaterialQrProjectDto,
    val items: List<ProjectMarkingBomItemDto> = emptyList(),
    val template: MaterialQrMessageResponse? = null,
)
