/*
 * Serializable navigation key whose fields are all optional contract, material and shipment
 * receipt identifiers.
 */
package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Callers may set any subset of the fields; source falls back to "qr" when omitted.
 */
@Serializable
data class ContractContextRoute(
    val contractId: Long? = null,
    val managementNo: String? = null,
    val contractNo: String? = null,
    val materialId: Long? = null,
    val materialCode: String? = null,
    val shipmentReceiptId: Long? = null,
    val shipmentReceiptItemId: Long? = null,
    val source: String? = "qr",
) : NavKey
