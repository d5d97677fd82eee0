/*
 * Looks up material QR data by a material code through the material QR API.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MaterialQrByMaterialResponse
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun getMaterialQrMessageByMaterialCode(
    materialCode: String,
): MaterialQrByMaterialResponse {
    // The code is trimmed first, so " A1 " is sent as "A1".
    return NetworkModule.materialQrApi.getMessageByMaterialCode(
        materialCode.trim(),
    )
}
