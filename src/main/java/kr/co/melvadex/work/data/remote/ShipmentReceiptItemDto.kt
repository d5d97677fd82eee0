/*
 * Holds one shipment receipt, with its detail items, decoded by kotlinx.serialization.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Only shipmentReceiptId must be present; absent fields become null, round 1, or an empty list.
 */
@Serializable
data class ShipmentReceiptItemDto(
    val shipmentReceiptId: Long,
    val shipmentNo: String? = null,
    val roundNo: Int = 1,
    val statusCode: String? = null,
    val factoryManagerName: String? = null,
    val siteManagerName: String? = null,
    val items: List<ShipmentReceiptDetailItemDto> = emptyList()
)
