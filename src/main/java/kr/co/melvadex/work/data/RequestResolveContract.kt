/*
 * Passes any mix of contract, material and shipment identifiers, plus a source label, straight to
 * the contract resolve endpoint and returns the mobile contract context it replies with.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MobileContractContextResponse
import kr.co.melvadex.work.data.remote.NetworkModule

/**
 * Every argument is nullable and none is checked here; each is forwarded exactly as given.
 */
internal suspend fun requestResolveContract(
    contractId: Long?,
    managementNo: String?,
    contractNo: String?,
    materialId: Long?,
    materialCode: String?,
    shipmentReceiptId: Long?,
    shipmentReceiptItemId: Long?,
    source: String?
): MobileContractContextResponse =
    NetworkModule.contractsApi.resolveContract(
        contractId = contractId,
        managementNo = managementNo,
        contractNo = contractNo,
        materialId = materialId,
        materialCode = materialCode,
        shipmentReceiptId = shipmentReceiptId,
        shipmentReceiptItemId = shipmentReceiptItemId,
        source = source
    )
