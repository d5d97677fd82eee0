/*
 * Serializable request body naming a shipment receipt, an optional site manager name and the
 * received items.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SiteReceiveRequest(
    val shipmentReceiptId: Long,
    val siteManagerName: String?,
    val items: List<SiteReceiveItem>,
)
