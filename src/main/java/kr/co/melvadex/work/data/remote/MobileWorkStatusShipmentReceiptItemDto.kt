/*
 * Holds one shipment receipt's summary as a kotlinx.serialization data class: its identifiers,
 * contract, project and product names, status code, manager names, timestamps kept as raw strings,
 * and quantity totals.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Only shipmentReceiptId has no default, so decoding fails when its key is absent. Any other
 * missing key takes its default: roundNo becomes 1, itemCount and every quantity total become 0,
 * and the remaining fields become null.
 */
@Serializable
data class MobileWorkStatusShipmentReceiptItemDto(
    val shipmentReceiptId: Long,
    val shipmentNo: String? = null,
    val roundNo: Int = 1,
    val contractId: Long? = null,
    val contractNo: String? = null,
    val contractName: String? = null,
    val projectName: String? = null,
    val productName: String? = null,
    val statusCode: String? = null,
    val factoryManagerName: String? = null,
    val siteManagerName: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val itemCount: Int = 0,
    val planQtyTotal: Double = 0.0,
    val factoryCheckQtyTotal: Double = 0.0,
    val shipQtyTotal: Double = 0.0,
    val siteReceiveQtyTotal: Double = 0.0,
    val returnQtyTotal: Double = 0.0
)
