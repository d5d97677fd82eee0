/*
 * Serializable holder of BomItemDto entries; a missing items field decodes as an empty list.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable data class BomListDto(val items: List<BomItemDto> = emptyList())
