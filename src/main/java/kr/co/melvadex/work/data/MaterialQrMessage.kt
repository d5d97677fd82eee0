/*
 * Fetches one material QR message by id, where the contract id may be null and is passed on as
 * given.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun getMaterialQrMessage(
    messageId: Long,
    contractId: Long?,
): MaterialQrMessageResponse {
    return NetworkModule.materialQrApi.getMessage(
        messageId,
        contractId,
    )
}
