/*
 * Holds one shipment receipt line item for kotlinx serialization: an item id, round and degree
 * numbers, material details, and quantities for each stage from planned to returned.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Only shipmentReceiptItemId must be present when decoding; a missing roundNo or degree decodes as
 * 1, and any other missing field decodes as null.
 */
@Serializable
data class ShipmentReceiptDetailItemDto(
    val shipmentReceiptItemId: Long,
    val roundNo: Int = 1,
    val degree: Int = 1,
    val materialId: Long? = null,
    val materialCode: String? = null,
    val materialName: String? = null,
    val materialSpec: String? = null,
    val unitCode: String? = null,
    val plannedQuantity: Double? = null,
    val factoryCheckedQuantity: Double? = null,
    val shippedQuantity: Double? = null,
    val siteReceivedQuantity: Double? = null,
    val returnedQuantity: Double? = null,
    val memo: String? = null
)
