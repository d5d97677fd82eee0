/*
 * Holds an optional contract with its BOM, drawing, milestone and shipment-receipt lists and
 * available actions as one serializable response.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to null or empty lists
 * instead of failing.
 */
@Serializable
data class MobileContractContextResponse(
    val contract: ContractDto? = null,
    val bom: BomListDto = BomListDto(),
    val drawings: DrawingListDto = DrawingListDto(),
    val milestones: MilestoneListDto = MilestoneListDto(),
    val shipmentReceipts: ShipmentReceiptListDto = ShipmentReceiptListDto(),
    val availableActions: List<AvailableActionDto> = emptyList(),
    val resolvedBy: String? = null,
    val source: String? = null,
)
