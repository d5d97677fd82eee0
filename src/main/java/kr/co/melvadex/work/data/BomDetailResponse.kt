/*
 * Fetches one BOM's detail for a contract by passing both ids to the contracts API.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MobileBomDetailResponse
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun getBomDetailResponse(
    contractId: Long,
    bomId: Long,
): MobileBomDetailResponse {
    return NetworkModule.contractsApi.getBomDetail(contractId, bomId)
}
