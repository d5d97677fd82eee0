/*
 * Serializable record linking a shipment receipt item id to nullable received and returned
 * quantities.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SiteReceiveItem(
    val shipmentReceiptItemId: Long,
    val siteReceivedQuantity: Double?,
    val returnedQuantity: Double?,
)
