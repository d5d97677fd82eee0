/*
 * A serializable record for one message list entry; only messageId and messageName are required.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing count, flag, list or timestamp keys decode to their defaults, and linkedProjectCount is
 * never checked against linkedProjects.
 */
@Serializable
data class MaterialQrMessageListItemDto(
    val messageId: Long,
    val messageName: String,
    val componentCount: Int = 0,
    val textCount: Int = 0,
    val barcodeCount: Int = 0,
    val linkedMaterialCount: Int = 0,
    val linkedProjects: List<MaterialQrProjectDto> = emptyList(),
    val linkedProjectCount: Int = 0,
    val requiresProject: Boolean = false,
    val lastModifiedAt: String = ""
)
