/*
 * Decodes a project list with a count, where missing fields become an empty list and zero.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProjectMarkingProjectListResponse(
    val items: List<MaterialQrProjectDto> = emptyList(),
    val totalCount: Int = 0,
)
