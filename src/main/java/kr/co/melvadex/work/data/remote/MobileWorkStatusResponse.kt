/*
 * Holds a work-status snapshot decoded with kotlinx.serialization: milestone and shipment-receipt
 * summaries plus their item lists.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as empty summaries, empty lists and a
 * null timestamp.
 */
@Serializable
data class MobileWorkStatusResponse(
    val generatedAt: String? = null,
    val milestoneSummary: MobileMilestoneStatusSummaryDto = MobileMilestoneStatusSummaryDto(),
    val shipmentReceiptSummary: MobileShipmentReceiptStatusSummaryDto =
        MobileShipmentReceiptStatusSummaryDto(),
    val milestones: List<MobileWorkStatusMilestoneItemDto> = emptyList(),
    val shipmentReceipts: List<MobileWorkStatusShipmentReceiptItemDto> = emptyList(),
)
