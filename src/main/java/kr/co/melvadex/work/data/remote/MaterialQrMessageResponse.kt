/*
 * Describes a material QR message as a kotlinx.serialization object: its identifiers, print area,
 * components, and an optional project, URL and BOM item.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Only messageId and messageName lack defaults, so decoding fails when either key is absent, while
 * the other fields fall back to their defaults.
 */
@Serializable
data class MaterialQrMessageResponse(
    val schemaVersion: Int = 1,
    val messageId: Long,
    val messageName: String,
    val lastModifiedAt: String = "",
    val printArea: MaterialQrPrintAreaDto = MaterialQrPrintAreaDto(),
    val components: List<MaterialQrComponentDto> = emptyList(),
    val project: MaterialQrProjectDto? = null,
    val projectUrl: String? = null,
    val bomItem: ProjectMarkingBomItemDto? = null,
)
