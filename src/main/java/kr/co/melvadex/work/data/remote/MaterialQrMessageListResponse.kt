/*
 * Serializable material QR message list with a total count.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as an empty list and zero.
 */
@Serializable
data class MaterialQrMessageListResponse(
    val items: List<MaterialQrMessageListItemDto> = emptyList(),
    val totalCount: Int = 0,
)
