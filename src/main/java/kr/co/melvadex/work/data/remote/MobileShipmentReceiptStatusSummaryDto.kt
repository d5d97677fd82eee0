/*
 * Holds shipment receipt counts per status, decoded with kotlinx.serialization.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields, or an empty JSON object, decode as zero counts.
 */
@Serializable
data class MobileShipmentReceiptStatusSummaryDto(
    val totalCount: Int = 0,
    val draftCount: Int = 0,
    val issueWaitingCount: Int = 0,
    val factoryCheckedCount: Int = 0,
    val shippedCount: Int = 0,
    val siteReceiveWaitingCount: Int = 0,
    val siteReceivedCount: Int = 0,
)
