@file:JvmName("ProjectLinkSessionKt")

package kr.co.melvadex.work.data

import kr.co.melvadex.work.ContractContextRoute

/**
 * When both have contractId, managementNo and contractNo are ignored; otherwise everything but
 * source must match.
 */
internal fun ContractContextRoute.isSameProjectDestination(other: ContractContextRoute): Boolean =
    if (contractId != null && other.contractId != null) {
        contractId == other.contractId &&
            materialId == other.materialId && materialCode == other.materialCode &&
            shipmentReceiptId == other.shipmentReceiptId &&
            shipmentReceiptItemId == other.shipmentReceiptItemId
    } else copy(source = null) == other.copy(source = null)
