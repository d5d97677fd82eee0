/*
 * Holds one serializable layout component with its id, type, placement and nullable text and
 * barcode parts.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input, and a missing text or barcode decodes as null.
 */
@Serializable
data class MaterialQrComponentDto(
    val componentId: Long,
    val componentType: String,
    val order: Int = 0,
    val position: MaterialQrPositionDto = MaterialQrPositionDto(),
    val rotation: Int = 0,
    val text: MaterialQrTextDto? = null,
    val barcode: MaterialQrBarcodeDto? = null,
)
