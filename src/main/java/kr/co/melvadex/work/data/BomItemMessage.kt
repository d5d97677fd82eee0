/*
 * Fetches the material QR message for one BOM item in a contract, passing both ids unchanged to
 * the material QR API.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun getBomItemMessage(
    contractId: Long,
    bomItemId: Long,
): MaterialQrMessageResponse {
    return NetworkModule.materialQrApi.getBomItemMessage(
        contractId,
        bomItemId,
    )
}
