/*
 * Looks up material QR data for one material by its numeric id, passing the id unchanged to the
 * material QR API.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MaterialQrByMaterialResponse
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun getMaterialQrMessageByMaterialId(
    materialId: Long,
): MaterialQrByMaterialResponse {
    return NetworkModule.materialQrApi.getMessageByMaterialId(
        materialId,
    )
}
