/*
 * Serializable record of one receipt item's factory-checked and shipped quantities, each nullable.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FactoryCheckItem(
    val shipmentReceiptItemId: Long,
    val factoryCheckedQuantity: Double?,
    val shippedQuantity: Double?
)
