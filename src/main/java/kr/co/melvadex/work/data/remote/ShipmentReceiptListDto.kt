/*
 * Serializable wrapper whose items default to an empty list when absent.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentReceiptListDto(
    val items: List<ShipmentReceiptItemDto> = emptyList(),
)
