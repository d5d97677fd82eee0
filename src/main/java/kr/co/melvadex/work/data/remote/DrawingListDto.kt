/*
 * Serializable drawing list; an absent items field decodes to an empty list.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DrawingListDto(
    val items : List<DrawingItemDto> = emptyList()
)
