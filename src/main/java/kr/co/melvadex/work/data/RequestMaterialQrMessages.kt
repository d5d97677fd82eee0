/*
 * Fetches the material QR message list with no parameters and returns the response unchanged.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MaterialQrMessageListResponse
import kr.co.melvadex.work.data.remote.NetworkModule

internal suspend fun requestMaterialQrMessages(): MaterialQrMessageListResponse =
    NetworkModule.materialQrApi.getMessages()
