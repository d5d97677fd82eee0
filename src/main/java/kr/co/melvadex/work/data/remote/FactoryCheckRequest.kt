/*
 * Serializable request body pairing a shipment receipt's checked items with an optional manager
 * name.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FactoryCheckRequest(
    val shipmentReceiptId: Long,
    val factoryManagerName: String?,
    val items: List<FactoryCheckItem>
)
