/*
 * Fetches the BOM items of a contract by passing its id to the material QR API.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.NetworkModule
import kr.co.melvadex.work.data.remote.ProjectMarkingBomItemsResponse

suspend fun getBomItems(
    contractId: Long,
): ProjectMarkingBomItemsResponse {
    return NetworkModule.materialQrApi.getBomItems(
        contractId,
    )
}
